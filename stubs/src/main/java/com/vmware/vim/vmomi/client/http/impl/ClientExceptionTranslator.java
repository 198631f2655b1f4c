/* Stand-in for the vmomi client library: maps transport failures to the client's exception types. */
package com.vmware.vim.vmomi.client.http.impl;

import java.io.IOException;

import javax.net.ssl.SSLException;

import com.vmware.vim.vmomi.client.exception.ConnectionException;
import com.vmware.vim.vmomi.client.exception.SslException;
import com.vmware.vim.vmomi.client.exception.VlsiCertificateException;
import com.vmware.vim.vmomi.core.exception.CertificateValidationException;

public final class ClientExceptionTranslator {

   private ClientExceptionTranslator() {
   }

   /**
    * A refused server certificate becomes an SslException caused by a CertificateValidationException,
    * other TLS failures an SslException, I/O failures a ConnectionException; the rest stays as is.
    */
   public static Exception translate(Throwable error) {
      for (Throwable t = error; t != null && !(error instanceof ConnectionException); t = t.getCause()) {
         if (t instanceof VlsiCertificateException) {
            VlsiCertificateException refused = (VlsiCertificateException) t;
            return new SslException(refused.getMessage(),
                  new CertificateValidationException(refused.getMessage(), refused.getThumbprint(), refused));
         }
      }
      if (error instanceof SSLException) {
         return new SslException(error.getMessage(), error);
      }
      if (error instanceof IOException) {
         return new ConnectionException(error.getMessage(), error);
      }
      return error instanceof Exception ? (Exception) error : new RuntimeException(error);
   }
}
