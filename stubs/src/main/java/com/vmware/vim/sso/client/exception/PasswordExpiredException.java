/* Stand-in for the SSO client: the STS refused the credentials because the password has expired. */
package com.vmware.vim.sso.client.exception;

public class PasswordExpiredException extends AuthenticationFailedException {

   private static final long serialVersionUID = 1L;

   public PasswordExpiredException(String message) {
      super(message);
   }

   public PasswordExpiredException(String message, Throwable cause) {
      super(message, cause);
   }
}
