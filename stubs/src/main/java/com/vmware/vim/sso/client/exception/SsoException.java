/* Stand-in for the SSO client: the base of the token service client's checked exceptions. */
package com.vmware.vim.sso.client.exception;

public class SsoException extends Exception {

   private static final long serialVersionUID = 1L;

   public SsoException(String message) {
      super(message);
   }

   public SsoException(String message, Throwable cause) {
      super(message, cause);
   }
}
