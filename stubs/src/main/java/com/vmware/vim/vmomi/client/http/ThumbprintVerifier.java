/*
 * Stand-in for the vmomi client library: decides on a server certificate by its thumbprint.
 * verify gets the SHA-1 thumbprint ("AA:BB:...") of the leaf; MISMATCH refuses, UNKNOWN leaves it to
 * the trust store. Unless refused, onSuccess follows on the same thread and may still refuse.
 */
package com.vmware.vim.vmomi.client.http;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

public interface ThumbprintVerifier {

   enum Result { MATCH, MISMATCH, UNKNOWN }

   Result verify(String thumbprint);

   void onSuccess(X509Certificate[] chain, String thumbprint, Result verifyResult, boolean trustedChain,
         boolean verifiedAssertions) throws SSLException;
}
