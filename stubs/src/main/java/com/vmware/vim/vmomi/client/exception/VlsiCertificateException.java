/* Stand-in for the vmomi client library: the trust manager refused the server certificate (SHA-1 thumbprint). */
package com.vmware.vim.vmomi.client.exception;

import java.security.cert.CertificateException;

public class VlsiCertificateException extends CertificateException {

   private static final long serialVersionUID = 1L;

   private final String _thumbprint;

   public VlsiCertificateException(String message, String thumbprint, Throwable cause) {
      super(message, cause);
      _thumbprint = thumbprint;
   }

   public String getThumbprint() {
      return _thumbprint;
   }
}
