/* Stand-in for the SSO client: a token is malformed, not signed by the STS, or outside its validity period. */
package com.vmware.vim.sso.client.exception;

public class InvalidTokenException extends SsoException {

   private static final long serialVersionUID = 1L;

   public InvalidTokenException(String message) {
      super(message);
   }

   public InvalidTokenException(String message, Throwable cause) {
      super(message, cause);
   }
}
