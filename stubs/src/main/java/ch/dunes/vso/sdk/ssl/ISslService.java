/* Stand-in for the workflow host's plug-in API: the host's trusted certificates. */
package ch.dunes.vso.sdk.ssl;

import java.security.cert.X509Certificate;

public interface ISslService {

   /** The certificates of the host's CA keystore. */
   interface CAKeystoreCache {
      X509Certificate[] getCertificates();

      /** The SHA-1 thumbprints of the certificates, upper-case hex pairs separated by ':'. */
      String[] getThumbprints();
   }

   CAKeystoreCache getCAKeystoreCache();
}
