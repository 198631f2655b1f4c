/*
 * Turns a certificate into Base64 text of its DER encoding, the form CreateSolutionUser puts into
 * the solution details.
 */
package com.vmware.srm.client.solutionusertool.commands;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Base64;

public class Utils {
   public static String encode(X509Certificate cert)
         throws CertificateEncodingException {
      // The basic encoder adds no line breaks, so the result is one unbroken string.
      return Base64.getEncoder().encodeToString(cert.getEncoded());
   }
}
