/* Stand-in for the vmomi client library: the TLS connection failed, e.g. the server certificate was refused. */
package com.vmware.vim.vmomi.client.exception;

public class SslException extends ConnectionException {

   private static final long serialVersionUID = 1L;

   public SslException(String message, Throwable cause) {
      super(message, cause);
   }
}
