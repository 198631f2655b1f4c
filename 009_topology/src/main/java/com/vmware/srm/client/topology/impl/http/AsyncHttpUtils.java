/*
 * Builds Apache HttpAsyncClient instances whose HTTPS connections are checked by a
 * ThumbprintTrustManager over the given KeyStore and ThumbprintVerifier, and runs single GET or
 * POST requests on them. doGet and doPost each create a fresh client through createClient.
 * doRequest then starts that client, executes the request and returns a Promise that
 * HttpResponsePromise completes from the client's callback. The client is closed from a callback
 * registered on that promise, so callers never close it themselves. Building a client goes from
 * createClientInt to createConnectionManager (TLS context, I/O reactor, scheme registry) and then
 * adds a default RequestConfig, with timeouts taken from Config unless given.
 */
package com.vmware.srm.client.topology.impl.http;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.PromiseImpl;
import com.vmware.dr.ui.tools.utilities.Exceptions;
import com.vmware.srm.client.topology.impl.init.Config;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.client.http.impl.ThumbprintTrustManager;

import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.CancellationException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.commons.lang.Validate;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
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

public class AsyncHttpUtils {

   /**
    * Adapts the client's FutureCallback to a Promise: completion sets the result, failure sets the
    * exception, and cancellation sets a new CancellationException, so callers see all three
    * outcomes through the one Promise.
    */
   static final class HttpResponsePromise<T> extends PromiseImpl<T> implements FutureCallback<T> {

      public void cancelled() {
         setError(new CancellationException());
      }

      public void completed(T result) {
         setResult(result);
      }

      public void failed(Exception exc) {
         setError(exc);
      }
   }

   /**
    * Builds the connection manager from the key store and verifier first, then wraps it in a
    * client; checked errors from either step pass up to createClient.
    */
   private static CloseableHttpAsyncClient createClientInt(KeyStore keyStore,
                                                           ThumbprintVerifier verifier,
                                                           int connectTimeout, int socketTimeout)
         throws IOException, GeneralSecurityException {
      return createClientInt(createConnectionManager(keyStore, verifier), connectTimeout, socketTimeout);
   }

   private static CloseableHttpAsyncClient createClientInt(
                                        NHttpClientConnectionManager connectionManager, int connectTimeout, int socketTimeout) {
      return HttpAsyncClients.custom()
                             .setConnectionManager(connectionManager)
                             .setDefaultRequestConfig(createRequestConfig(null, connectTimeout, socketTimeout))
                             .build();
   }

   private static PoolingNHttpClientConnectionManager createConnectionManager(
         KeyStore keyStore, ThumbprintVerifier verifier) throws IOException,
         GeneralSecurityException {
      ThumbprintTrustManager trustManager = new ThumbprintTrustManager(keyStore, verifier);
      return createConnectionManager(trustManager);
   }
   /**
    * The reactor always takes its socket and connect timeouts from Config, cast to int; timeouts
    * passed to createClient reach only the default RequestConfig built in createClientInt.
    */
   private static ConnectingIOReactor createIOReactor() throws IOReactorException {
      Config config = Config.get();
      IOReactorConfig ioReactorConfig = IOReactorConfig.custom()
            .setSoTimeout((int) config.getSocketTimeout())
            .setConnectTimeout((int) config.getConnectTimeout())
            .build();
      return new DefaultConnectingIOReactor(ioReactorConfig);
   }

   private static PoolingNHttpClientConnectionManager createConnectionManager(
         ThumbprintTrustManager trustManager) throws IOException,
         GeneralSecurityException {
      TrustManager[] trustAllCerts = {trustManager};
      // The TLSv1.2 context gets the thumbprint trust manager as its only trust manager, so server
      // certificates are judged by that manager.
      SSLContext ctx = SSLContext.getInstance("TLSv1.2");
      ctx.init(null, trustAllCerts, null);

      ConnectingIOReactor ioReactor = createIOReactor();
      // The same trust manager also supplies the hostname verifier for https, so both the
      // certificate check and the host check use one key store and verifier.
      Registry<SchemeIOSessionStrategy> schemeRegistry = createSchemeRegistry(ctx, trustManager);
      return new PoolingNHttpClientConnectionManager(ioReactor, schemeRegistry);
   }

   private static Registry<SchemeIOSessionStrategy> createSchemeRegistry(
         SSLContext sslContext, ThumbprintTrustManager trustManager) {
      RegistryBuilder<SchemeIOSessionStrategy> builder = RegistryBuilder.create();
      // Plain http connections get no session layer; https ones use the TLS context, and the null
      // protocol and cipher lists leave the context's defaults in force.
      builder.register("http", NoopIOSessionStrategy.INSTANCE);
      builder.register("https",
                       new SSLIOSessionStrategy(
                          sslContext, null, null, trustManager.new HostnameVerifier()));
      return builder.build();
   }

   /**
    * Uses the Config connect and socket timeouts, each cast to int.
    */
   public static RequestConfig createRequestConfig(URI proxy) {
      return createRequestConfig(proxy, (int) Config.get().getConnectTimeout(),
                                    (int) Config.get().getSocketTimeout());
   }

   /**
    * A null proxy means direct connections; otherwise the proxy URI's host, port and scheme form
    * the HttpHost, and a URI without a port gives -1, which HttpHost treats as the scheme's
    * default port. Expect-continue is off and cookies follow the standard spec.
    */
   public static RequestConfig createRequestConfig(URI proxy, int connectTimeout, int socketTimeout) {
      return RequestConfig.custom()
                          .setExpectContinueEnabled(false)
                          .setConnectTimeout(connectTimeout)
                          .setSocketTimeout(socketTimeout)
                          .setCookieSpec("standard")
                          .setProxy(
                             proxy == null ? null : new HttpHost(
                                proxy.getHost(), proxy.getPort(), proxy.getScheme()))
                          .build();
   }

   public static CloseableHttpAsyncClient createClient(
         KeyStore sslStore, ThumbprintVerifier verifier) {
      return createClient(sslStore, verifier,
                          (int) Config.get().getConnectTimeout(),
                          (int) Config.get().getSocketTimeout());
   }

   public static CloseableHttpAsyncClient createClient(
         KeyStore sslStore, ThumbprintVerifier verifier, int connectTimeout, int socketTimeout) {
      // Checked IOException or GeneralSecurityException from building the client is converted by
      // Exceptions.getRuntimeException and thrown, so callers need no throws clause.
      try {
         return createClientInt(sslStore, verifier, connectTimeout, socketTimeout);
      } catch (Exception e) {
         throw Exceptions.getRuntimeException(e);
      }
   }

   public static Promise<HttpResponse> doGet(
         URI url, KeyStore sslStore, ThumbprintVerifier verifier) {
      // Rejects a null url before any client is created for it.
      Validate.notNull(url, "url");
      HttpGet request = new HttpGet(url);
      CloseableHttpAsyncClient http = createClient(sslStore, verifier);
      return doRequest(request, http);
   }

   public static Promise<HttpResponse> doPost(HttpPost post, KeyStore sslStore, ThumbprintVerifier verifier) {
      // Each call builds its own client; it is closed by the callback that doRequest registers on
      // the returned promise.
      CloseableHttpAsyncClient http = createClient(sslStore, verifier);
      return doRequest(post, http);
   }

   private static Promise<HttpResponse> doRequest(HttpUriRequest request, CloseableHttpAsyncClient http) {
      HttpResponsePromise<HttpResponse> result =
            new HttpResponsePromise<HttpResponse>();

      // Closing is tied to the promise returned by materialize(), so each one-request client is
      // released after its request; an IOException from close is ignored.
      result.materialize().onSuccess(unused -> {
         try {
            http.close();
         } catch (IOException e) {}
      });

      // A RuntimeException from start or execute is routed into the promise through failed, so the
      // caller gets the error from the returned Promise rather than as a throw.
      try {
         http.start();
         http.execute(request, result);
      } catch (RuntimeException e) {
         result.failed(e);
      }

      return result;
   }
}
