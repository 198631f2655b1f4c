package com.vmware.srm.vcops.connections.vmodl.connection;

import com.vmware.srm.vcops.connections.utils.ExceptionUtils;
import com.vmware.srm.vcops.connections.vmodl.loader.VmodlContextInitializer;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.version.internal.version9;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.core.types.VmodlContext;

import java.net.URI;
import java.security.KeyStore;

import org.codehaus.plexus.util.dag.CycleDetectedException;

public class VcFactory extends StubFactory<ServiceInstance, ServiceInstanceContent> {

    /**
     * Kept apart from the SRM context because it loads a different version annotation. Built once
     * per class load and shared by all VcFactory instances; a load failure surfaces as
     * ExceptionInInitializerError.
     */
    static final VmodlContextInitializer VC_INIT;
    static {
        try {
            VC_INIT = new VmodlContextInitializer(VmodlContext.createContext(new String[0], false), version9.class);
            VC_INIT.load();
        } catch (CycleDetectedException e) {
            throw ExceptionUtils.getRuntimeException(e);
        }
    }

    /**
     * @param server {@link URI} of the vCenter server.
     * @param verifier {@link ThumbprintVerifier} used to authenticate the server.
     * @param store used together with the thumbprints to authenticate the server.
     */
    public VcFactory(URI server, ThumbprintVerifier verifier, KeyStore store) {
        // The root reference has type and value both "ServiceInstance" and no server GUID.
        super(
            server,
            verifier,
            store,
            VC_INIT,
            version9.class,
            ClientUtils.createMoRef("ServiceInstance", "ServiceInstance", null));
    }

    /**
     * Retrieve content of the {@link ServiceInstance} using the provided connection.
     *
     * @param serviceInstance not null.  {@link ServiceInstance} used to retrieve the content.
     * @return content of the {@link ServiceInstance}.
     */
    @Override
    protected ServiceInstanceContent retrieveContent(ServiceInstance serviceInstance) {
        return serviceInstance.retrieveContent();
    }
}
