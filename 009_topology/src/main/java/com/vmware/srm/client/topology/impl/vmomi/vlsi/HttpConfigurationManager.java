/*
 * Builds one HTTP configuration and a VMOMI client around it. When the configured trust store is
 * absent, certificates are checked by a DynamicVerifier that learns thumbprints added at runtime.
 * When the store is present, it is used directly and thumbprint additions are ignored. The client
 * is created against a placeholder URI, and only its underlying async HTTP client is handed to
 * subclasses.
 */
package com.vmware.srm.client.topology.impl.vmomi.vlsi;

import com.vmware.srm.client.topology.impl.init.Config;
import com.vmware.srm.client.topology.impl.vmomi.ssl.DynamicVerifier;
import com.vmware.vim.binding.vmodl.query.version.version1;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.HttpProtocolBinding;
import com.vmware.vim.vmomi.core.types.VmodlContext;

import java.lang.annotation.Annotation;
import java.net.URI;
import java.security.KeyStore;

import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;

public class HttpConfigurationManager {
   private static final KeyStore TRUST_STORE = Config.get().getTrustStore();
   private static final Class<? extends Annotation> CLIENTS_VERSION = version1.class;
   private static final URI FAKE_CLIENT_URI = URI.create("https://dr-permanent-client");

   protected final HttpConfiguration _httpConfiguration;
   private final DynamicVerifier _verifier;
   private final Client _vlsiClient;

   public HttpConfigurationManager(){
      // _verifier is null exactly when TRUST_STORE is non-null. The early returns in both add
      // methods keep the code from ever calling through a null verifier.
      if (TRUST_STORE == null){
         _verifier = new DynamicVerifier();
      }else{
         _verifier = null;
      }
      _httpConfiguration = VlsiClientUtils.createHttpConfig(null, _verifier, TRUST_STORE);
      HttpClientConfiguration clientConfiguration = VlsiClientUtils.createClientConfig(_httpConfiguration);

      // The vmodl context is initialised with an empty package list.
      _vlsiClient = Client.Factory.createClient(FAKE_CLIENT_URI, CLIENTS_VERSION,
              VmodlContext.initContext(new String[]{}, false), clientConfiguration);
   }

   public void addThumbprint(String thumbprint) {
      if (TRUST_STORE != null){
         return;
      }

      _verifier.addThumbprint(thumbprint);
   }

   public void addThumbprints(KeyStore store){
      if (TRUST_STORE != null){
         return;
      }

      _verifier.addThumbprints(store);
   }

   /**
    * Both casts assume the client uses an HttpProtocolBinding whose implementation is a
    * CloseableHttpAsyncClient. Any other binding fails with ClassCastException.
    */
   protected CloseableHttpAsyncClient getHttpClient(){
      HttpProtocolBinding binding = (HttpProtocolBinding) _vlsiClient.getBinding();
      return (CloseableHttpAsyncClient) binding.getImpl();
   }
}
