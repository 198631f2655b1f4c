/*
 * Builds and wires VMOMI client objects in a fixed order: a thumbprint verifier and key store go
 * into createHttpConfig, its HttpConfiguration is wrapped by createClientConfig, and
 * createVmomiClient combines that with a VMODL context that must finish loading first. The
 * resulting Client then yields stubs through createLoginStub, which resolves the managed object
 * class from a type map, tags the stub with an operation id and attaches SAML authentication. The
 * remaining helpers build, clone and type-resolve managed object references. Only constants are
 * static; no mutable state is shared.
 */
package com.vmware.srm.client.topology.impl.vmomi;

import com.vmware.srm.client.topology.impl.utils.Exceptions;
import com.vmware.srm.client.topology.impl.vmomi.osgi.VmodlContextInitializer;
import com.vmware.srm.client.topology.impl.vmomi.ssl.Verifiers;
import com.vmware.srm.client.topology.impl.vmomi.vlsi.VlsiClientUtils;
import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.ext.InvocationInterceptor;
import com.vmware.vim.vmomi.client.ext.RequestRetryCallback;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.client.http.impl.HttpConfigurationCompilerImpl;
import com.vmware.vim.vmomi.core.Stub;
import com.vmware.vim.vmomi.core.types.ManagedObjectType;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.lang.annotation.Annotation;
import java.net.URI;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.concurrent.Executor;

/**
 * Utility methods for dealing with VMOMI clients.
 */
public class ClientUtils {

   // TODO external settings
   private static final int MAX_CONNECTIONS = 20;
   /**
    * Both limits are fixed here and applied by createHttpConfig, so every configuration it builds
    * allows 20 connections in total and 20 per route.
    */
   private static final int MAX_CONNECTIONS_PER_ROUTE = 20;

   /**
    * Overrides trust store loading so the compiled HTTP settings use the KeyStore captured at
    * construction, whatever HttpConfiguration is later passed in.
    */
   private static class Compiler extends HttpConfigurationCompilerImpl {

      /**
       * The trust store
       */
      private final KeyStore _trustStore;

      Compiler(KeyStore trustStore) {
         _trustStore = trustStore;
      }

      @Override
      protected KeyStore loadTrustStore(HttpConfiguration config) {
         // The config argument is ignored; the captured store is always returned.
         return _trustStore;
      }

   }

   /**
    * Creates a verifier for the expected thumbprint.
    *
    * @param thumbprint expected thumbprint
    * @return thumbprint verifier
    */
   public static ThumbprintVerifier createVerifier(String thumbprint) {
      return new Verifiers.DefaultVerifier(thumbprint);
   }

   /**
    * Creates a logging verifier
    *
    * @return thumbprint verifier
    */
   public static ThumbprintVerifier createLoggingVerifier() {
      return new Verifiers.LoggingVerifier();
   }

   /**
    * Creates HTTP configuration.
    *
    * @param proxy      proxy URL. If {@code null} no proxy is configured
    * @param verifier   verifier to accept/reject connections
    * @param keyStore   trusted certs
    * @return HTTP configuration
    */
   public static HttpConfiguration createHttpConfig(URI proxy, ThumbprintVerifier verifier, KeyStore keyStore) {

      HttpConfiguration httpConfig = HttpConfiguration.Factory.newInstance();
      if (proxy != null) {
         httpConfig.setDefaultProxy(proxy.getHost(), proxy.getPort(), proxy.getScheme());
      }
      httpConfig.setThumbprintVerifier(verifier);
      // createClientConfig reads this same store back through getTrustStore to build its Compiler.
      httpConfig.setTrustStore(keyStore);

      httpConfig.setMaxConnections(MAX_CONNECTIONS);
      httpConfig.setDefaultMaxConnectionsPerRoute(MAX_CONNECTIONS_PER_ROUTE);

      // Both timeouts are in milliseconds and come from ConnectionParams, which reads them once
      // when that class is initialised.
      httpConfig.setConnectTimeoutMs(ConnectionParams.getConnectTimeout());
      httpConfig.setTimeoutMs(ConnectionParams.getSocketTimeout());
      return httpConfig;
   }

   /**
    * Creates client configuration.
    *
    * @param httpConfig http configuration
    * @param exe executor to schedule requests
    * @param intercept request interceptor
    * @param callback asynchronous request retry callback
    * @return client configuration
    */
   public static HttpClientConfiguration createClientConfig(HttpConfiguration httpConfig,
                                                                  Executor exe,
                                                                  InvocationInterceptor intercept,
                                                                  RequestRetryCallback callback)
   {
      HttpClientConfiguration clientConfig = HttpClientConfiguration.Factory.newInstance();
      clientConfig.setExecutor(exe);
      clientConfig.setHttpConfiguration(httpConfig);
      clientConfig.setInvocationInterceptor(intercept);
      clientConfig.setRequestRetryCallback(callback);
      // The Compiler captures the trust store present on httpConfig at this moment, so it must
      // already be set; replacing the store on httpConfig afterwards does not reach the compiler.
      clientConfig.setHttpConfigurationCompiler(new Compiler(httpConfig.getTrustStore()));
      return clientConfig;
   }

   /**
    * Creates VMOMI client for given server.
    *
    * @param server server URL
    * @param vmodlVersion default VMODL version
    * @param clientConfig client configuration
    * @param vmodlInitializer initializer for type system
    * @return VMOMI client
    */
   public static Client createVmomiClient(URI server, Class<? extends Annotation> vmodlVersion,
                                          HttpClientConfiguration clientConfig,
                                          VmodlContextInitializer vmodlInitializer)
   {
      // Rejects a null initializer before the call that would block.
      if (vmodlInitializer == null) {
         throw new IllegalArgumentException("vmodlInitializer");
      }
      // Blocks the calling thread until the VMODL type system has loaded; an init failure or an
      // interrupt surfaces as a runtime exception thrown from waitToComplete.
      waitToComplete(vmodlInitializer);

      // The context is read again from the initializer rather than taken from waitToComplete's
      // return value.
      return Client.Factory.createClient(server, vmodlVersion, vmodlInitializer.getVmodlContext(), clientConfig);
   }

   public static void setOperationId(Stub stub) {
      VlsiClientUtils.setOperationId(stub);
   }

   public static void setAuthenticationData(Stub stub,
                                            SamlToken token,
                                            PrivateKey key)
   {
      VlsiClientUtils.setAuthenticationData(stub, token, key);
   }

   /**
    * Creates a new stub for a given MO ref.
    *
    * @param ref MO reference
    * @param client VMOMI client
    * @return VMOMI stub
    */
   private static <T extends ManagedObject> T createStub(ManagedObjectReference ref, Client client,
                                                         VmodlTypeMap typeMap)
   {
      // The class is chosen from the reference's type string through the type map; the unchecked
      // cast means a caller whose T does not match gets a ClassCastException at its own
      // assignment, not here.
      Class<T> clazz = getClass(ref, typeMap);
      T result = (T) client.createStub(clazz, ref);
      // Every stub made here gets an operation id before it is returned.
      setOperationId((Stub) result);
      return result;
   }

   public static <T extends ManagedObject> Class<T> getClass(ManagedObjectReference ref, VmodlTypeMap typeMap) {
      VmodlType vmodlType = getType(ref, typeMap);
      return (Class<T>) vmodlType.getTypeClass();
   }

   public static ManagedObjectType getType(ManagedObjectReference ref, VmodlTypeMap typeMap) {
      // A null reference or type is rejected as an argument error; a type that the map does not
      // know, or that is not a managed object type, fails the instanceof check and raises a
      // RuntimeException naming the reference.
      if (ref == null || ref.getType() == null)
         throw new IllegalArgumentException("ref");
      VmodlType vmodlType = typeMap.getVmodlType(ref.getType());
      if (!(vmodlType instanceof ManagedObjectType))
         throw new RuntimeException("No class registered for " + ref);
      return (ManagedObjectType) vmodlType;
   }

   public static ManagedObjectReference createMoRef(VmodlTypeMap typeMap,
                                                    Class<? extends ManagedObject> moClass, String guid, String id) {
      // The guid is not checked and may be null; it is stored as given.
      if (moClass == null)
         throw new IllegalArgumentException("moClass");
      if (id == null)
         throw new IllegalArgumentException("id");

      // The lookup is by Java class, and the type's WSDL name becomes the reference's type string;
      // note the argument order (type, value, guid) in the call below.
      VmodlType type = typeMap.getVmodlType(moClass);
      if (type == null)
         throw new IllegalArgumentException("moClass");
      return createMoRef(type.getWsdlName(), id, guid);
   }

   public static ManagedObjectReference cloneMoRef(ManagedObjectReference ref, VmodlTypeMap typeMap) {
      if (ref == null)
         throw new IllegalArgumentException("ref");
      // The clone round-trips type string to class to WSDL name, copying value and server GUID; a
      // reference with a null value fails in createMoRef with an "id" argument error.
      VmodlType type = typeMap.getVmodlType(ref.getType());
      if (!(type instanceof ManagedObjectType))
         throw new RuntimeException("No class registered for " + ref);
      return createMoRef(typeMap, ((ManagedObjectType)type).getTypeClass(), ref.getServerGuid(), ref.getValue());
   }

   public static ManagedObjectReference createMoRef(String type, String value, String guid) {
      // No validation: null type, value or guid are stored as they are.
      ManagedObjectReference moref = new ManagedObjectReference();
      moref.setType(type);
      moref.setValue(value);
      moref.setServerGuid(guid);
      return moref;
   }

   public static <T extends ManagedObject> T createLoginStub(ManagedObjectReference ref, Client client,
                                                             VmodlTypeMap typeMap, SamlToken token, PrivateKey key) {
      // The operation id is set inside createStub, then the token and key are attached, so the
      // stub carries both before the caller sees it.
      T mo = createStub(ref, client, typeMap);
      setAuthenticationData((Stub) mo, token, key);
      return mo;
   }

   public static TypeName getTypeName(String wsdlType) {
      // Uses the global type map, not a caller-supplied one.
      return new TypeNameImpl(VmodlTypeMap.Factory.getTypeMap().getVmodlType(wsdlType));
   }

   public static VmodlContext waitToComplete(VmodlContextInitializer loader) {
      VmodlContext context;
      try {
         loader.waitToComplete();
         context = loader.getVmodlContext();
      } catch (VmodlContextInitializer.VmodlContextInitException e) {
         throw Exceptions.getRuntimeException(e);
      } catch (InterruptedException e) {
         // Restores the interrupt flag so code further up can still see the interruption, then
         // wraps the exception.
         Thread.currentThread().interrupt();
         throw Exceptions.getRuntimeException(e);
      }
      return context;
   }

}
