/*
 * Unchecked exception for a service that has shut down; its message is the localized
 * "shutdownException.msg" text, filled in with the host.
 */
package com.vmware.srm.client.topology.impl.vmomi.invocation;

import com.vmware.srm.client.topology.impl.utils.L10N;

/**
 * Indicates that service was shutdown
 *
 */
public class ShutdownException extends RuntimeException {
   private static final long serialVersionUID = 5168922442658323626L;

   public ShutdownException(final String host) {
      super(L10N.localize(MSG_KEY, host));
   }

   private static final String MSG_KEY = "shutdownException.msg";

}
