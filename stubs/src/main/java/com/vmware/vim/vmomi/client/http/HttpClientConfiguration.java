/* Stand-in for the vmomi client library: the settings of a client besides the connection ones. */
package com.vmware.vim.vmomi.client.http;

import java.util.concurrent.Executor;

import com.vmware.vim.vmomi.client.ext.InvocationInterceptor;
import com.vmware.vim.vmomi.client.ext.RequestRetryCallback;

public class HttpClientConfiguration {

   public static final class Factory {
      private Factory() {
      }

      public static HttpClientConfiguration newInstance() {
         return new HttpClientConfiguration();
      }
   }

   private Executor _executor;
   private HttpConfiguration _httpConfiguration;
   private HttpConfigurationCompiler _compiler;

   /** The executor that completes the Futures of the calls. */
   public Executor getExecutor() {
      return _executor;
   }

   public void setExecutor(Executor executor) {
      _executor = executor;
   }

   public HttpConfiguration getHttpConfiguration() {
      return _httpConfiguration;
   }

   public void setHttpConfiguration(HttpConfiguration httpConfiguration) {
      _httpConfiguration = httpConfiguration;
   }

   public HttpConfigurationCompiler getHttpConfigurationCompiler() {
      return _compiler;
   }

   public void setHttpConfigurationCompiler(HttpConfigurationCompiler compiler) {
      _compiler = compiler;
   }

   /** Accepted and not used: the stand-in client calls no interceptors. */
   public void setInvocationInterceptor(InvocationInterceptor interceptor) {
   }

   /** Accepted and not used: the stand-in client does not retry. */
   public void setRequestRetryCallback(RequestRetryCallback retryCallback) {
   }
}
