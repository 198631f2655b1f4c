/* Stand-in for the SSO client: the STS could not be reached or answered outside the protocol. */
package com.vmware.vim.sso.client.exception;

public class ServerCommunicationException extends SsoException {

   private static final long serialVersionUID = 1L;

   public ServerCommunicationException(String message) {
      super(message);
   }

   public ServerCommunicationException(String message, Throwable cause) {
      super(message, cause);
   }
}
