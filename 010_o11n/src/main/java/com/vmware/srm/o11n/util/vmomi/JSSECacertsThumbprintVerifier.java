/*
 * Accepts a server certificate during VMOMI HTTPS connections only when its thumbprint is among
 * those in the SSL service's CA keystore cache, which this object copies into a local set. verify
 * normalizes the thumbprint and checks the set. On a miss it rebuilds the set from the keystore
 * and checks once more. onSuccess does nothing.
 */
package com.vmware.srm.o11n.util.vmomi;

import ch.dunes.vso.sdk.ssl.ISslService;

import com.vmware.srm.o11n.util.ApplicationContextProvider;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.SSLException;

public class JSSECacertsThumbprintVerifier implements ThumbprintVerifier {

  private ISslService sslService =  ApplicationContextProvider.getBean(ISslService.class);

  private Set<String> thumbprintSet = new HashSet<String>();


  @Override
  public void onSuccess(
      X509Certificate[] chain,
      String thumbprint,
      ThumbprintVerifier.Result verifyResult,
      boolean trustedChain,
      boolean verifiedAssertions) throws SSLException {


  }

  /**
   * Synchronized because a miss clears and refills the shared set in place, which must not
   * interleave with another lookup.
   */
  @Override
  public synchronized ThumbprintVerifier.Result verify(String thumbprint) {
    // A null thumbprint throws NullPointerException here.
    thumbprint = thumbprint.toUpperCase().trim();
    if(thumbprintSet.contains(thumbprint)) {
      return ThumbprintVerifier.Result.MATCH;
    } else {
      // Cache miss: reload the thumbprints from the CA keystore and check again
      thumbprintSet.clear();
      // Clearing before adding means thumbprints dropped from the keystore stop matching after the
      // next miss.
      thumbprintSet.addAll(Arrays.asList(sslService.getCAKeystoreCache().getThumbprints()));

      if(thumbprintSet.contains(thumbprint)) {
        return ThumbprintVerifier.Result.MATCH;
      } else {
        // Every miss reloads the keystore, so repeated unknown thumbprints pay that cost each
        // time.
        return Result.UNKNOWN;
      }
    }



  }

}
