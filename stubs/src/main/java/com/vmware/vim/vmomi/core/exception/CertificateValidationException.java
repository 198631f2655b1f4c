/* Stand-in for the vmomi core library: the server certificate was refused; carries its SHA-1 thumbprint. */
package com.vmware.vim.vmomi.core.exception;

public class CertificateValidationException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   private final String _thumbprint;

   public CertificateValidationException(String message, String thumbprint, Throwable cause) {
      super(message, cause);
      _thumbprint = thumbprint;
   }

   public String getThumbprint() {
      return _thumbprint;
   }
}
