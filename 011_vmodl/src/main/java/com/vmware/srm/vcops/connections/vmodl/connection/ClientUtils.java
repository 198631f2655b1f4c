package com.vmware.srm.vcops.connections.vmodl.connection;

import com.vmware.srm.vcops.connections.utils.ExceptionUtils;
import com.vmware.srm.vcops.connections.vmodl.loader.VmodlContextInitializer;
import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.ext.InvocationInterceptor;
import com.vmware.vim.vmomi.client.ext.RequestRetryCallback;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.client.http.impl.HttpConfigurationCompilerImpl;
import com.vmware.vim.vmomi.core.types.ManagedObjectType;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.lang.annotation.Annotation;
import java.net.URI;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.concurrent.Executor;

import javax.net.ssl.SSLException;

/**
 * Utility methods for creating connections to the server.
 */
public class ClientUtils {

    /**
     * Caps the pool at 20 connections in total and 20 per route, so a single server can take the
     * whole pool.
     */
    private static final int MAX_CONNECTIONS = 20;
    private static final int MAX_CONNECTIONS_PER_ROUTE = 20;

    /**
     * Accepts exactly one thumbprint, compared by case-sensitive string equality.
     */
    private static class ClientUtilsVerifier implements ThumbprintVerifier {
        private final String _thumbprint;

        ClientUtilsVerifier(String thumbprint) {
            // Rejecting null here means verify never reads a null field; a null thumbprint passed
            // to verify just yields MISMATCH.
            if (thumbprint == null) {
                throw new IllegalArgumentException("thumbprint");
            }
            _thumbprint = thumbprint;
        }

        @Override
        public Result verify(final String thumbprint) {
            return _thumbprint.equals(thumbprint) ? Result.MATCH : Result.MISMATCH;
        }

        @Override
        public void onSuccess(final X509Certificate[] chain,
                              final String thumbprint,
                              final Result verifyResult,
                              boolean trustedChain,
                              final boolean verifiedAssertions) throws SSLException {
        }
    }

    /**
     * Hands the configured trust store straight to the client instead of letting the base class
     * load one from the configuration.
     */
    private static class Compiler extends HttpConfigurationCompilerImpl {

        private final KeyStore _trustStore;

        Compiler(KeyStore trustStore) {
            super();

            _trustStore = trustStore;
        }

        @Override
        protected KeyStore loadTrustStore(HttpConfiguration config) {
            return _trustStore;
        }
    }

    /**
     * Create an {@link HttpConfiguration} from the provided parameters.
     *
     * @param proxy    The proxy used to connect to the service, or {@code null} for none.
     * @param verifier {@link ThumbprintVerifier} used to authenticate the server.
     * @param keyStore used together with the thumbprints to authenticate the server.
     * @return HttpConfiguration created from the provided parameters.
     */
    public static
    HttpConfiguration createHttpConfig(final URI proxy, final ThumbprintVerifier verifier, final KeyStore keyStore) {
        HttpConfiguration httpConfig = HttpConfiguration.Factory.newInstance();

        if (proxy != null) {
            // URI.getPort() returns -1 when the proxy URI names no port, and that value is passed
            // on unchanged.
            httpConfig.setDefaultProxy(proxy.getHost(), proxy.getPort(), proxy.getScheme());
        }

        httpConfig.setThumbprintVerifier(verifier);
        // createClientConfig reads this store back through getTrustStore(), so it must be set
        // before that call.
        httpConfig.setTrustStore(keyStore);

        httpConfig.setMaxConnections(MAX_CONNECTIONS);
        httpConfig.setDefaultMaxConnectionsPerRoute(MAX_CONNECTIONS_PER_ROUTE);
        // Both timeouts are fixed once when ConnectionParams initialises; changing the system
        // properties later has no effect here.
        httpConfig.setConnectTimeoutMs(ConnectionParams.getConnectTimeout());
        httpConfig.setTimeoutMs(ConnectionParams.getSocketTimeout());

        return httpConfig;
    }

    /**
     * Create an {@link HttpClientConfiguration} from the provided parameters.
     *
     * @param httpConfig  the {@link HttpConfiguration} to use.
     * @param exe     {@link Executor} used to execute the requests.
     * @param intercept {@link InvocationInterceptor} used to intercept requests.
     * @param callback  {@link RequestRetryCallback} for reattempting requests.
     * @return HttpClientConfiguration created from the provided parameters.
     */
    public static HttpClientConfiguration createClientConfig(
            final HttpConfiguration httpConfig,
            final Executor exe,
            final InvocationInterceptor intercept,
            final RequestRetryCallback callback) {
        HttpClientConfiguration clientConfig = HttpClientConfiguration.Factory.newInstance();
        clientConfig.setExecutor(exe);
        clientConfig.setHttpConfiguration(httpConfig);
        clientConfig.setInvocationInterceptor(intercept);
        clientConfig.setRequestRetryCallback(callback);

        // The compiler captures the store already on httpConfig; a store set on httpConfig after
        // this call is not seen by it.
        clientConfig.setHttpConfigurationCompiler(new Compiler(httpConfig.getTrustStore()));

        return clientConfig;
    }

    /**
     * Create a {@link Client} using the provided {@link HttpClientConfiguration}.
     *
     * @param server        service to connect to.
     * @param vmodlVersion  version annotation to use for accessing managed object types
     *                      and methods on them.
     * @param clientConfig  {@link HttpClientConfiguration} used to initialize the connection settings.
     * @param vmodlInitializer {@link VmodlContextInitializer} providing the VMODL context.
     * @return Client which can connect to the provided server using the specified VMODL version.
     */
    public static Client createVmomiClient(
            final URI server, final Class<? extends Annotation> vmodlVersion,
            final HttpClientConfiguration clientConfig, final VmodlContextInitializer vmodlInitializer) {
        if (vmodlInitializer == null) {
            throw new IllegalArgumentException("vmodlInitializer");
        }
        // Blocks until the VMODL types are loaded, since the client is built from that context.
        // Load failure or interruption is rethrown unchecked.
        waitToComplete(vmodlInitializer);
        return Client.Factory.createClient(server, vmodlVersion, vmodlInitializer.getVmodlContext(), clientConfig);
    }

    /**
     * Static factory method for {@link ThumbprintVerifier}.
     */
    public static ThumbprintVerifier createVerifier(String thumbprint) {
        return new ClientUtilsVerifier(thumbprint);
    }

    public static <T extends ManagedObject>
    T createStub(ManagedObjectReference ref, Client client, VmodlTypeMap typeMap) {
        Class<T> clazz = getClass(ref, typeMap);
        return client.createStub(clazz, ref);
    }

    /**
     * Throws the same way as getType for a null or unregistered reference.
     */
    public static <T extends ManagedObject>
    Class<T> getClass(ManagedObjectReference ref, VmodlTypeMap typeMap) {
        ManagedObjectType vmodlType = getType(ref, typeMap);
        return vmodlType.getTypeClass();
    }

    /**
     * A null ref, or a ref without a type, is an IllegalArgumentException; a type that is unknown
     * or not a managed object type is a RuntimeException.
     */
    public static ManagedObjectType getType(ManagedObjectReference ref, VmodlTypeMap typeMap) {
        if (ref == null || ref.getType() == null) {
            throw new IllegalArgumentException("ref");
        }

        VmodlType vmodlType = typeMap.getVmodlType(ref.getType());
        if (!(vmodlType instanceof ManagedObjectType)) {
            throw new RuntimeException(("No class registered for " + ref));
        }

        return (ManagedObjectType) vmodlType;
    }

    /**
     * Argument order differs from the three-argument overload: here guid comes before id, there
     * value comes before guid. guid may be null; moClass must be registered in typeMap.
     */
    public static ManagedObjectReference createMoRef(
        VmodlTypeMap typeMap,
        Class<? extends ManagedObject> moClass,
        String guid,
        String id) {
        if (moClass == null) {
            throw new IllegalArgumentException("moClass");
        }

        if (id == null) {
            throw new IllegalArgumentException("id");
        }

        VmodlType type = typeMap.getVmodlType(moClass);
        if (type == null) {
            throw new IllegalArgumentException("moClass");
        }

        return createMoRef(type.getWsdlName(), id, guid);
    }

    public static ManagedObjectReference cloneMoRef(ManagedObjectReference ref, VmodlTypeMap typeMap) {
        if (ref == null) {
            throw new IllegalArgumentException("ref");
        }

        // Rebuilding through the type map writes the registered WSDL name as the type, so the copy
        // shares no instance with the original.
        VmodlType type = typeMap.getVmodlType(ref.getType());
        if (!(type instanceof ManagedObjectType)) {
            throw new RuntimeException("No class registered for " + ref);
        }

        return createMoRef(typeMap, type.getTypeClass(), ref.getServerGuid(), ref.getValue());
    }

    public static ManagedObjectReference createMoRef(String type, String value, String guid) {
        ManagedObjectReference moref = new ManagedObjectReference();
        moref.setType(type);
        moref.setValue(value);
        moref.setServerGuid(guid);
        return moref;
    }

    /**
     * Looks the name up in the global type map from VmodlTypeMap.Factory, not in a per-server
     * VMODL context.
     */
    public static TypeName getTypeName(String wsdlType) {
        return new TypeNameImpl(VmodlTypeMap.Factory.getTypeMap().getVmodlType(wsdlType));
    }

    public static VmodlContext waitToComplete(VmodlContextInitializer loader) {
        try {
            loader.waitToComplete();
            return loader.getVmodlContext();
        } catch (VmodlContextInitializer.VmodlContextInitException e) {
            throw ExceptionUtils.getRuntimeException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before rethrowing so callers further up can still see
            // it.
            Thread.currentThread().interrupt();
            throw ExceptionUtils.getRuntimeException(e);
        }
    }
}
