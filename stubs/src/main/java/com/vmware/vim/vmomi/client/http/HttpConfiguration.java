/* Stand-in for the vmomi client library: connection settings of a client (trust, pool, timeouts, proxy). */
package com.vmware.vim.vmomi.client.http;

import java.security.KeyStore;

import com.vmware.vim.vmomi.client.http.impl.HttpConfigurationImpl;

public interface HttpConfiguration {

   final class Factory {
      private Factory() {
      }

      public static HttpConfiguration newInstance() {
         return new HttpConfigurationImpl();
      }
   }

   void setDefaultProxy(String host, int port, String scheme);

   String getProxyHost();

   int getProxyPort();

   String getProxyScheme();

   boolean getNonBlockingIo();

   void setNonBlockingIo(boolean nonBlockingIo);

   ThumbprintVerifier getThumbprintVerifier();

   void setThumbprintVerifier(ThumbprintVerifier verifier);

   KeyStore getTrustStore();

   void setTrustStore(KeyStore trustStore);

   int getMaxConnections();

   void setMaxConnections(int maxConnections);

   int getDefaultMaxConnectionsPerRoute();

   void setDefaultMaxConnectionsPerRoute(int maxConnections);

   int getConnectTimeoutMs();

   void setConnectTimeoutMs(int timeoutMs);

   int getTimeoutMs();

   void setTimeoutMs(int timeoutMs);
}
