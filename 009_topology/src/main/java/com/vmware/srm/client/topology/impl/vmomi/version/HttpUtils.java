/*
 * Performs one-shot asynchronous HTTP GET requests and delivers each response through a Promise.
 * Each call to doGet builds a new Apache async client whose connection manager uses a
 * ThumbprintTrustManager made from the given key store and thumbprint verifier, and whose timeouts
 * come from Config. doRequest starts that client, runs the request with an HttpResponsePromise as
 * the callback, and closes the client once the promise's materialized form reports success.
 * Checked setup failures are rethrown as runtime exceptions by createClient.
 */
package com.vmware.srm.client.topology.impl.vmomi.version;

import com.vmware.srm.client.reactive.Promise;
import com.vmware.srm.client.reactive.impl.PromiseImpl;
import com.vmware.srm.client.topology.impl.init.Config;
import com.vmware.srm.client.utilities.Exceptions;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.client.http.impl.ThumbprintTrustManager;

import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.CancellationException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.config.Registry;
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
import org.apache.http.nio.reactor.ConnectingIOReactor;
import org.apache.http.nio.reactor.IOReactorException;

/**
 * Various HTTP utilities
 */
public class HttpUtils {

   /**
    * Serves as both the Apache callback and the promise handed back to the caller, so each
    * callback outcome settles the same object the caller holds.
    */
   static final class HttpResponsePromise extends PromiseImpl<HttpResponse>
         implements FutureCallback<HttpResponse> {

      @Override
      public void cancelled() {
         // A cancelled request settles the promise with an error rather than leaving it pending.
         setError(new CancellationException());
      }

      @Override
      public void completed(HttpResponse result) {
         setResult(result);
      }

      @Override
      public void failed(Exception exc) {
         setError(exc);
      }
   }

   /**
    * The client must be started before execute, and the client is owned by this method, which
    * closes it either after the response or on a synchronous failure.
    */
   private static Promise<HttpResponse> doRequest(
         HttpUriRequest request,
         CloseableHttpAsyncClient http) {

      try {
         http.start();
         HttpResponsePromise result = new HttpResponsePromise();
         http.execute(request, result);
         // The close is attached to the materialized promise, so it runs after the request settles
         // rather than before the caller reads the response.
         result.materialize().onSuccess(ununsed -> {
            try {
               http.close();
            } catch (IOException e) {
               // Ignore
            }
         });
         return result;
      } catch (RuntimeException e) {
         // A RuntimeException from start or execute means no callback will close the client, so it
         // is closed here before the exception is rethrown unchanged.
         try {
            http.close();
         } catch (IOException e1) {
            // Ignore
         }
         throw e;
      }
   }

   public static Promise<HttpResponse> doGet(URI url, KeyStore sslStore) {
      // Passes a null verifier, so only the key store is handed to the trust manager.
      return doGet(url, sslStore, null);
   }
   
   public static Promise<HttpResponse> doGet(URI url, ThumbprintVerifier verifier) {
      // Passes a null key store, so only the thumbprint verifier is handed to the trust manager.
      return doGet(url, null, verifier);
   }
   
   public static Promise<HttpResponse> doGet(URI url, KeyStore sslStore, ThumbprintVerifier verifier) {
      HttpGet request = new HttpGet(url);
      // A fresh client and connection pool are created for every request; none is shared between
      // calls.
      CloseableHttpAsyncClient http = createClient(sslStore, verifier);
      return doRequest(request, http);
   }

   /**
    * Creates a new HTTP client with the specified settings.
    *
    * @param keyStore keyStore to use for authentication of the HTTPS connection.
    * @param verifier thumbprint verifier for the HTTPS connection
    * @return client
    */
   private static CloseableHttpAsyncClient createClientInt(
      KeyStore keyStore,
      ThumbprintVerifier verifier)
      throws IOException, GeneralSecurityException {
      return createClientInt(createConnectionManager(keyStore, verifier));
   }

   private static CloseableHttpAsyncClient createClientInt(NHttpClientConnectionManager connectionManager) {
      return HttpAsyncClients.custom()
             .setConnectionManager(connectionManager)
             .setDefaultRequestConfig(createRequestConfig())
             .build();
    }

   private static PoolingNHttpClientConnectionManager createConnectionManager(
      KeyStore keyStore,
      ThumbprintVerifier verifier)
      throws IOException, GeneralSecurityException {
      /*
       * Thumbprint TrustManager checks server certificates using the keyStore and the verifier
       */
      ThumbprintTrustManager thumbprintTrustManager = new ThumbprintTrustManager(keyStore, verifier);
      // The same trust manager object is used both for the TLS context and for hostname checks in
      // the scheme registry.
      PoolingNHttpClientConnectionManager connectionManager = createConnectionManager(thumbprintTrustManager);
      return connectionManager;
   }

   private static ConnectingIOReactor createIOReactor() throws IOReactorException {
      Config config = Config.get();
      // Socket and connect timeouts from Config are narrowed to int, as the IOReactorConfig
      // builder takes int milliseconds.
      IOReactorConfig ioReactorConfig = IOReactorConfig.custom()
         .setSoTimeout((int)config.getSocketTimeout())
         .setConnectTimeout((int)config.getConnectTimeout())
         .build();
      ConnectingIOReactor connectingIOReactor = new DefaultConnectingIOReactor(ioReactorConfig);
      return connectingIOReactor;
   }

   private static PoolingNHttpClientConnectionManager createConnectionManager(ThumbprintTrustManager trustManager)
      throws IOException, GeneralSecurityException {
      // The array holds only the thumbprint trust manager, so server certificates are checked by
      // it alone.
      TrustManager[] trustAllCerts = {trustManager};
      // The context is fixed to TLS 1.2, and the null key managers passed to init mean no client
      // certificate is presented.
      SSLContext ctx = SSLContext.getInstance("TLSv1.2");
      ctx.init(null, trustAllCerts, null);
      ConnectingIOReactor ioReactor = createIOReactor();
      Registry<SchemeIOSessionStrategy> schemeRegistry = createSchemeRegistry(ctx, trustManager);
      return new PoolingNHttpClientConnectionManager(
         ioReactor,
         schemeRegistry);
   }

   /**
    * Creates a registry for protocols.
    */
   private static Registry<SchemeIOSessionStrategy> createSchemeRegistry(
         SSLContext sslContext,
         ThumbprintTrustManager trustManager) {
      RegistryBuilder<SchemeIOSessionStrategy> builder = RegistryBuilder.create();
      // Plain http connections use no session strategy, so the TLS context and trust manager apply
      // only to https.
      builder.register("http", NoopIOSessionStrategy.INSTANCE);
      builder.register(
            "https",
            new SSLIOSessionStrategy(
                  sslContext,
                  trustManager.new HostnameVerifier()));
      return builder.build();
   }

   private static RequestConfig createRequestConfig() {
      Config config = Config.get();
      // Expect-continue is turned off and the same Config timeouts are applied per request as well
      // as at the reactor level.
      RequestConfig requestConfig = RequestConfig.custom()
         .setExpectContinueEnabled(false)
         .setSocketTimeout((int)config.getSocketTimeout())
         .setConnectTimeout((int)config.getConnectTimeout())
         .setCookieSpec("standard")
         .build();
      return requestConfig;
   }

   private static CloseableHttpAsyncClient createClient(KeyStore sslStore, ThumbprintVerifier tpVerifier){
      try {
         return createClientInt(sslStore, tpVerifier);
      } catch (Exception e) {
         // Checked IOException and GeneralSecurityException from building the client surface as a
         // runtime exception, which is why doGet declares none.
         throw Exceptions.getRuntimeException(e);
      }
   }
}
