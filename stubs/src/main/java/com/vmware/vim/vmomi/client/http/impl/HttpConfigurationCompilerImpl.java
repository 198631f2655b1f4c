/* Stand-in for the vmomi client library: builds the async HTTP client (TLS trust, pool, timeouts, proxy). */
package com.vmware.vim.vmomi.client.http.impl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.impl.nio.conn.PoolingNHttpClientConnectionManager;
import org.apache.http.impl.nio.reactor.DefaultConnectingIOReactor;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.apache.http.nio.conn.NHttpClientConnectionManager;
import org.apache.http.nio.conn.NoopIOSessionStrategy;
import org.apache.http.nio.conn.SchemeIOSessionStrategy;
import org.apache.http.nio.conn.ssl.SSLIOSessionStrategy;

import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfigurationCompiler;

public class HttpConfigurationCompilerImpl implements HttpConfigurationCompiler {

   @Override
   public CloseableHttpAsyncClient compile(HttpConfiguration config) {
      try {
         ThumbprintTrustManager trust =
               new ThumbprintTrustManager(loadTrustStore(config), config.getThumbprintVerifier());
         SSLContext ssl = SSLContext.getInstance("TLS");
         ssl.init(null, new TrustManager[] {trust}, null);
         IOReactorConfig io = IOReactorConfig.custom().setConnectTimeout(config.getConnectTimeoutMs())
               .setSoTimeout(config.getTimeoutMs()).build();
         PoolingNHttpClientConnectionManager connections = new PoolingNHttpClientConnectionManager(
               new DefaultConnectingIOReactor(io), RegistryBuilder.<SchemeIOSessionStrategy>create()
                     .register("http", NoopIOSessionStrategy.INSTANCE)
                     .register("https", new SSLIOSessionStrategy(ssl, trust.new HostnameVerifier())).build());
         connections.setMaxTotal(config.getMaxConnections());
         connections.setDefaultMaxPerRoute(config.getDefaultMaxConnectionsPerRoute());
         RequestConfig request = RequestConfig.custom().setConnectTimeout(config.getConnectTimeoutMs())
               .setSocketTimeout(config.getTimeoutMs())
               .setProxy(config.getProxyHost() == null ? null
                     : new HttpHost(config.getProxyHost(), config.getProxyPort(), config.getProxyScheme()))
               .build();
         return createAsyncHttpClient(config, request, connections);
      } catch (GeneralSecurityException | IOException e) {
         throw new IllegalStateException("Unable to create the HTTP client.", e);
      }
   }

   /** The trust store of the server certificates; the configuration's one by default. */
   protected KeyStore loadTrustStore(HttpConfiguration config) {
      return config.getTrustStore();
   }

   protected CloseableHttpAsyncClient createAsyncHttpClient(HttpConfiguration config,
         RequestConfig defaultRequestConfig, NHttpClientConnectionManager connManager) {
      return HttpAsyncClients.custom().setConnectionManager(connManager).setDefaultRequestConfig(defaultRequestConfig)
            .build();
   }
}
