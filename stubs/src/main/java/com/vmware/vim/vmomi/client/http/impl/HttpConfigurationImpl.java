/* Stand-in for the vmomi client library: the plain HttpConfiguration. */
package com.vmware.vim.vmomi.client.http.impl;

import java.security.KeyStore;

import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

public class HttpConfigurationImpl implements HttpConfiguration {

   private String _proxyHost;
   private int _proxyPort;
   private String _proxyScheme;
   private boolean _nonBlockingIo;
   private ThumbprintVerifier _verifier;
   private KeyStore _trustStore;
   private int _maxConnections = 20;
   private int _maxConnectionsPerRoute = 20;
   private int _connectTimeoutMs = 30000;
   private int _timeoutMs = 120000;

   @Override
   public void setDefaultProxy(String host, int port, String scheme) {
      _proxyHost = host;
      _proxyPort = port;
      _proxyScheme = scheme;
   }

   @Override
   public String getProxyHost() {
      return _proxyHost;
   }

   @Override
   public int getProxyPort() {
      return _proxyPort;
   }

   @Override
   public String getProxyScheme() {
      return _proxyScheme;
   }

   @Override
   public boolean getNonBlockingIo() {
      return _nonBlockingIo;
   }

   @Override
   public void setNonBlockingIo(boolean nonBlockingIo) {
      _nonBlockingIo = nonBlockingIo;
   }

   @Override
   public ThumbprintVerifier getThumbprintVerifier() {
      return _verifier;
   }

   @Override
   public void setThumbprintVerifier(ThumbprintVerifier verifier) {
      _verifier = verifier;
   }

   @Override
   public KeyStore getTrustStore() {
      return _trustStore;
   }

   @Override
   public void setTrustStore(KeyStore trustStore) {
      _trustStore = trustStore;
   }

   @Override
   public int getMaxConnections() {
      return _maxConnections;
   }

   @Override
   public void setMaxConnections(int maxConnections) {
      _maxConnections = maxConnections;
   }

   @Override
   public int getDefaultMaxConnectionsPerRoute() {
      return _maxConnectionsPerRoute;
   }

   @Override
   public void setDefaultMaxConnectionsPerRoute(int maxConnections) {
      _maxConnectionsPerRoute = maxConnections;
   }

   @Override
   public int getConnectTimeoutMs() {
      return _connectTimeoutMs;
   }

   @Override
   public void setConnectTimeoutMs(int timeoutMs) {
      _connectTimeoutMs = timeoutMs;
   }

   @Override
   public int getTimeoutMs() {
      return _timeoutMs;
   }

   @Override
   public void setTimeoutMs(int timeoutMs) {
      _timeoutMs = timeoutMs;
   }
}
