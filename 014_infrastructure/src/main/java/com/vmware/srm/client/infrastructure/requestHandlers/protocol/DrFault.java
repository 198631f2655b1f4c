package com.vmware.srm.client.infrastructure.requestHandlers.protocol;

/**
 * Error description shown to the user.
 */
public interface DrFault extends DrData {

   /** The (localized) message. */
   String getMessage();
}
