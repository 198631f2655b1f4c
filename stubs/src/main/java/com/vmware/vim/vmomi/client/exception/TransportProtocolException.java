/* Stand-in for the vmomi client library: the server answered with something that is not a valid response. */
package com.vmware.vim.vmomi.client.exception;

public class TransportProtocolException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public TransportProtocolException(String message) {
      super(message);
   }

   public TransportProtocolException(String message, Throwable cause) {
      super(message, cause);
   }
}
