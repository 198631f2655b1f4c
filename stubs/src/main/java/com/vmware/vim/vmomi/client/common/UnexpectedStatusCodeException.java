/* Stand-in for the vmomi client library: the server answered a call with an HTTP status other than 200. */
package com.vmware.vim.vmomi.client.common;

public class UnexpectedStatusCodeException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public UnexpectedStatusCodeException(String message) {
      super(message);
   }
}
