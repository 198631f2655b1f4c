/* Stand-in for the SSO client: the STS refused what the request asks for. */
package com.vmware.vim.sso.client.exception;

public class InvalidTokenRequestException extends SsoException {

   private static final long serialVersionUID = 1L;

   public InvalidTokenRequestException(String message) {
      super(message);
   }

   public InvalidTokenRequestException(String message, Throwable cause) {
      super(message, cause);
   }
}
