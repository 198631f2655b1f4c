/* Stand-in for the vmomi client library: the server could not be reached or the connection broke. */
package com.vmware.vim.vmomi.client.exception;

public class ConnectionException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public ConnectionException(String message, Throwable cause) {
      super(message, cause);
   }
}
