package com.vmware.srm.vcops.connections.vmodl.connection;

import com.vmware.srm.vcops.connections.vmodl.loader.VmodlContextInitializer;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.core.types.ManagedObjectType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.lang.annotation.Annotation;
import java.net.URI;
import java.security.KeyStore;

/**
 * Base class for creating stubs of managed objects on vCenter and SRM servers.
 *
 * @param <S> The specific type of the ServiceInstance (e.g. the SRM or vCenter ServiceInstance).
 * @param <D> The specific type of the content on the ServiceInstance.
 * @see VcFactory
 * @see SrmFactory
 */

public abstract class StubFactory<S extends ManagedObject, D extends DataObject> implements AutoCloseable {
    protected final URI               _server;
    protected final Client            _vmomiClient;
    protected final VmodlContextInitializer _vmodlInitializer;

    protected final ManagedObjectReference _siRef;
    protected volatile D   _content;

    /**
     * Constructor for {@link StubFactory}.
     *
     * @param server      {@link URI} of the server.
     * @param verifier    {@link ThumbprintVerifier} used to authenticate the server.
     * @param store       used together with the thumbprints to authenticate the server.
     * @param ctx         {@link VmodlContextInitializer} used to access the VMODL generated types.
     * @param version     version annotation used to communicate with the server.
     * @param siRef       {@link ManagedObjectReference} to the ServiceInstance.
     */
    public StubFactory(
            URI server,
            ThumbprintVerifier verifier,
            KeyStore store,
            VmodlContextInitializer ctx,
            Class<? extends Annotation> version,
            ManagedObjectReference siRef) {
        // Verifier and store are passed on without checks; only the four arguments below are
        // required.
        if (server == null) {
            throw new IllegalArgumentException("server");
        }
        if (version == null) {
            throw new IllegalArgumentException("version");
        }
        if (ctx == null) {
            throw new IllegalArgumentException("vmodlContextInitializer");
        }
        if (siRef == null) {
            throw new IllegalArgumentException("serviceInstance");
        }

        _server          = server;
        _vmodlInitializer      = ctx;
        _siRef           = siRef;

        // No proxy; the verifier and store go into the HTTP config, whose store the client's
        // compiler then reuses.
        HttpConfiguration httpConfig = ClientUtils.createHttpConfig(null, verifier, store);
        // No executor, interceptor or retry callback is set.
        HttpClientConfiguration clientConfig = ClientUtils.createClientConfig(httpConfig, null, null, null);

        // Blocks until the VMODL context is loaded, so constructing a factory may wait on that
        // load.
        _vmomiClient = ClientUtils.createVmomiClient(server, version, clientConfig, ctx);
    }

    /**
     * Retrieve content of the ServiceInstance using the provided connection.
     *
     * @param serviceInstance ServiceInstance used to retrieve the content.
     * @return content of the ServiceInstance.
     */
    protected abstract D retrieveContent(S serviceInstance);

    /**
     * Create a stub for the provided MoRef.
     *
     * @param <T>       type of the generated stub.
     * @param moRef     {@link ManagedObjectReference} of the {@link ManagedObject} to connect to.
     * @return a stub of the requested subclass of {@link ManagedObject}.
     */
    public <T extends ManagedObject> T createStub(ManagedObjectReference moRef) {
        // Resolves the stub class from the reference's type name through this factory's type map;
        // unknown types throw.
        ManagedObjectType moType = ClientUtils.getType(moRef, getTypeMap());
        Class<T> moBackingClass = moType.getTypeClass();
        return _vmomiClient.createStub(moBackingClass, moRef);
    }

    /**
     * Get a stub of the ServiceInstance.
     *
     * @return a new stub of the {@link ManagedObject}.
     */
    public S getServiceInstance() {
        // Copy the reference without the server GUID.
        ManagedObjectReference copyRef = ClientUtils.createMoRef(_siRef.getType(), _siRef.getValue(), null);
        return createStub(copyRef);
    }

    /**
     * Get the content of the ServiceInstance.
     *
     * @return the content of the ServiceInstance.
     */
    public D getContent() {
        return getContent(true);
    }

    /**
     * Get the content of the ServiceInstance.
     *
     * @param cached {@code true} to use cached value, {@code false} to refresh
     * @return the content of the ServiceInstance.
     */
    public D getContent(boolean cached) {
        // The field is volatile so a refreshed value is visible to other threads, but two
        // concurrent misses may both call the server; the later write wins.
        if (cached && _content != null) {
            return _content;
        }
        // Uses _siRef as given, including any GUID, unlike getServiceInstance.
        _content = retrieveContent(createStub(_siRef));
        return _content;
    }

    /**
     * Get the URL of the server.
     *
     * @return {@link URI} of the server.
     */
    public URI getServerUrl() {
        return _server;
    }

    @Override
    public void close() throws Exception {
        // Every stub created by this factory uses this same client.
        _vmomiClient.shutdown();
    }

    VmodlTypeMap getTypeMap() {
        return _vmodlInitializer.getVmodlContext().getVmodlTypeMap();
    }
}
