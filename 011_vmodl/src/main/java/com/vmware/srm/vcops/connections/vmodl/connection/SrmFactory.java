/*
 * Builds client stubs for an SRM service instance. A single VMODL context is created and loaded
 * when the class initializes, and every factory passes it to StubFactory with the server URI,
 * verifier and key store; retrieveContent fetches the instance's content from the stub.
 */
package com.vmware.srm.vcops.connections.vmodl.connection;

import com.vmware.srm.vcops.connections.utils.ExceptionUtils;
import com.vmware.srm.vcops.connections.vmodl.loader.VmodlContextInitializer;
import com.vmware.vim.binding.drextapi.ServiceInstance;
import com.vmware.vim.binding.drextapi.ServiceInstanceContent;
import com.vmware.vim.binding.drextapi.version.internal.version11;
import com.vmware.vim.binding.drextapi.version.internal.version13;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.core.types.VmodlContext;

import java.net.URI;
import java.security.KeyStore;

import org.codehaus.plexus.util.dag.CycleDetectedException;

public class SrmFactory extends StubFactory<ServiceInstance, ServiceInstanceContent> {

    /**
     * Shared by all instances and loaded only once.
     */
    static final VmodlContextInitializer SRM_INIT;
    static {
        try {
            /* Creating the vmodl context */
            SRM_INIT = new VmodlContextInitializer(VmodlContext.createContext(new String[] {}, false), version13.class);
            SRM_INIT.load();
        } catch (CycleDetectedException e) {
            // A dependency cycle fails class initialization with an unchecked exception, so no
            // SrmFactory can be built.
            throw ExceptionUtils.getRuntimeException(e);
        }
    }

    public SrmFactory(URI server, ThumbprintVerifier verifier, KeyStore ks) {
        // The root object is addressed by a reference whose type and value are both
        // "SrmServiceInstance".
        super(server, verifier, ks, SRM_INIT, version11.class, ClientUtils.createMoRef("SrmServiceInstance", "SrmServiceInstance", null));
    }

    @Override
    protected ServiceInstanceContent retrieveContent(ServiceInstance serviceInstance) {
        return serviceInstance.retrieveContent();
    }
}
