/*
 * Helpers for setting up VMOMI clients and stubs: building HTTP and client configurations, reading
 * certificates and SHA-256 thumbprints from a trust store, resolving a managed object reference to
 * its registered type and class, attaching operation ID and SAML sign data to a stub's request
 * context, and reading or replacing a client's session. createHttpConfig feeds createClientConfig,
 * which in non-blocking mode installs a compiler that wraps each created async HTTP client with
 * DrHttpClientWrapper. createStub combines the type lookup with setOperationId, so each stub it
 * returns carries the operation ID whenever one is defined.
 */
package com.vmware.srm.client.topology.impl.vmomi.vlsi;

import com.vmware.dr.ui.tools.utilities.OpIdAccessor;
import com.vmware.srm.client.topology.impl.common.Utils;
import com.vmware.srm.client.topology.impl.vmomi.ConnectionParams;
import com.vmware.srm.client.topology.impl.vmomi.vlsi.requestcontext.DrHttpClientWrapper;
import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.sso.client.ConfirmationType;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.common.ProtocolBinding;
import com.vmware.vim.vmomi.client.common.Session;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.client.http.impl.HttpAsyncConfigurationCompilerImpl;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.Stub;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.impl.SslUtil;
import com.vmware.vim.vmomi.core.security.impl.SignInfoImpl;
import com.vmware.vim.vmomi.core.types.ManagedObjectType;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.nio.conn.NHttpClientConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VlsiClientUtils {

   private static final Logger LOGGER = LoggerFactory.getLogger(VlsiClientUtils.class);

   private static final String THUMBPRINT_ALG = "SHA-256";

   /**
    * Keeps the base compiler's client creation and only adds the DrHttpClientWrapper layer around
    * the result.
    */
   private static final class CompilerImpl extends HttpAsyncConfigurationCompilerImpl {
      @Override
      protected CloseableHttpAsyncClient createAsyncHttpClient(
            final HttpConfiguration config,
            final RequestConfig defaultRequestConfig,
            final NHttpClientConnectionManager connManager) {
         final CloseableHttpAsyncClient client =
               super.createAsyncHttpClient(config, defaultRequestConfig, connManager);

         return DrHttpClientWrapper.wrap(client);
      }
   }

   /**
    * Proxy, verifier and key store come from the caller, with a null proxy meaning a direct
    * connection; limits and timeouts come from ConnectionParams. Non-blocking IO is always enabled
    * here, which is what makes createClientConfig install CompilerImpl.
    */
   static HttpConfiguration createHttpConfig(URI proxy, ThumbprintVerifier verifier, KeyStore keyStore) {
      final HttpConfiguration httpConfig = HttpConfiguration.Factory.newInstance();
      if (proxy != null) {
         httpConfig.setDefaultProxy(proxy.getHost(), proxy.getPort(), proxy.getScheme());
      }
      httpConfig.setNonBlockingIo(true);
      httpConfig.setThumbprintVerifier(verifier);
      httpConfig.setTrustStore(keyStore);
      httpConfig.setMaxConnections(ConnectionParams.getMaxConnections());
      httpConfig.setDefaultMaxConnectionsPerRoute(ConnectionParams.getMaxConnectionsPerRoute());
      httpConfig.setConnectTimeoutMs(ConnectionParams.getConnectTimeout());
      httpConfig.setTimeoutMs(ConnectionParams.getSocketTimeout());
      return httpConfig;
   }

   static HttpClientConfiguration createClientConfig(HttpConfiguration httpConfig) {
      final HttpClientConfiguration clientConfig = HttpClientConfiguration.Factory.newInstance();
      clientConfig.setHttpConfiguration(httpConfig);
      clientConfig.setExecutor(Utils.getExecutor());
      // Only non-blocking configurations get the wrapping compiler; for a configuration from
      // createHttpConfig this always holds.
      if (httpConfig.getNonBlockingIo()) {
         clientConfig.setHttpConfigurationCompiler(new CompilerImpl());
      }
      return clientConfig;
   }

   /**
    * Produces one SHA-256 thumbprint per certificate returned by getCertificates, in the same
    * order, so key entries contribute none.
    */
   public static String[] computeThumbprints(KeyStore trustStore)
         throws GeneralSecurityException {
      final List<X509Certificate> certificates = VlsiClientUtils.getCertificates(trustStore);
      ArrayList<String> result = new ArrayList<String>(certificates.size());
      for (X509Certificate cert : certificates) {
         result.add(SslUtil.computeCertificateThumbprint(cert, THUMBPRINT_ALG));
      }
      return result.toArray(new String[0]);
   }

   public static List<X509Certificate> getCertificates(KeyStore trustStore)
         throws KeyStoreException {
      // The store size is an upper bound on the capacity, as key entries and unreadable aliases
      // are skipped.
      ArrayList<X509Certificate> result = new ArrayList<X509Certificate>(trustStore.size());
      for (String alias : Collections.list(trustStore.aliases())) {
         // Only certificate entries count, and an alias whose certificate cannot be read is logged
         // and skipped instead of failing the whole scan.
         if (!trustStore.isCertificateEntry(alias)) {
            continue;
         }
         final X509Certificate cert;
         try {
            cert = (X509Certificate) trustStore.getCertificate(alias);
         } catch (KeyStoreException exc) {
            LOGGER.warn("Unable to get certificate for alias '{}'", alias);
            continue;
         }
         result.add(cert);
      }
      return result;
   }

   /**
    * A null reference or null type name is an illegal argument; a type name missing from the map
    * or mapped to a non-managed type fails the instanceof check, since instanceof is false for
    * null, and becomes a RuntimeException.
    */
   public static ManagedObjectType getType(ManagedObjectReference ref, VmodlTypeMap typeMap) {
      if (ref == null || ref.getType() == null) {
         throw new IllegalArgumentException("ref");
      }
      final VmodlType vmodlType = typeMap.getVmodlType(ref.getType());
      if (!(vmodlType instanceof ManagedObjectType)) {
         throw new RuntimeException("No class registered for " + ref);
      }
      return (ManagedObjectType) vmodlType;
   }

   /**
    * Builds a context holding only operationID and hands it to the stub's _setRequestContext; when
    * no opId is defined, the stub is left unchanged apart from a warning.
    */
   public static void setOperationId(Stub stub) {
      final String opId = OpIdAccessor.get();
      if (StringUtils.isEmpty(opId)) {
         LOGGER.warn("No opId defined for '{}'", stub);
         return; // Nothing to do
      }

      final RequestContext ctx = new RequestContextImpl();
      ctx.put("operationID", opId);
      stub._setRequestContext(ctx);
   }

   /**
    * For bearer tokens the sign info carries a null private key and only the token; for other
    * confirmation types the given key goes along with the token.
    */
   public static void setAuthenticationData(
            Stub stub,
            SamlToken token,
            PrivateKey key) {

      final RequestContextImpl context = new RequestContextImpl();
      context.setSignInfo(
               new SignInfoImpl(
                        token.getConfirmationType() == ConfirmationType.BEARER
                              ? null
                              : key,
                        token));
      stub._setRequestContext(context);
   }

   public static <T extends ManagedObject> T createStub(
            ManagedObjectReference ref,
            Client client,
            VmodlTypeMap typeMap) {

      final Class<T> clazz = getClass(ref, typeMap);
      // The cast to T is unchecked; the stub's class comes from the reference's registered type,
      // so a caller expecting another interface fails at its own assignment.
      final T result = (T) client.createStub(clazz, ref);
      setOperationId((Stub) result);
      return result;
   }

   public static <T extends ManagedObject> Class<T> getClass(
            ManagedObjectReference ref,
            VmodlTypeMap typeMap) {

      final VmodlType vmodlType = getType(ref, typeMap);
      return (Class<T>) vmodlType.getTypeClass();
   }

   public static TypeName getTypeName(
            String wsdlType,
            VmodlTypeMap typeMap) {
      return new TypeNameImpl(typeMap.getVmodlType(wsdlType));
   }

   /**
    * Returns the session ID associated with a given client. If there's no session, null will be
    * returned.
    */
   public static String getSessionId(Client vmomiClient) {
      ProtocolBinding binding = vmomiClient.getBinding();

      Session session = binding.getSession();
      return session == null ? null : session.getId();
   }

   /**
    * Sets the session id associated with a given client.
    *
    * @param vmomiClient the client
    * @param id the session id
    */
   public static void setSessionId(Client vmomiClient, String id) {
      // A null or empty id is rejected before the binding is touched; removing a session goes
      // through clearSessionId instead.
      Validate.notEmpty(id, "id");

      ProtocolBinding binding = vmomiClient.getBinding();

      // A new Session is created from the id and installed on the binding in place of the current
      // one.
      Session session = binding.createSession(id);
      binding.setSession(session);
   }

   /**
    * Clears the session associated with a given client.
    *
    * @param vmomiClient the client
    */
   public static void clearSessionId(Client vmomiClient) {
      vmomiClient.getBinding().clearSession();
   }
}
