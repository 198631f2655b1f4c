/*
 * Gives access to the lookup service by lookup-service URI. It keeps one shared
 * ServiceRegistration stub per URI and offers a query that finds a vCenter service registration by
 * its service id. The stub cache is a static concurrent map, so all callers in the process reuse
 * the same stub for a given URI.
 */
package com.vmware.srm.o11n.connection.impl.cis;

import com.vmware.srm.o11n.exception.ExceptionsDecorator;
import com.vmware.srm.o11n.util.vmomi.VmomiClientUtil;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.binding.lookup.ServiceRegistration.EndpointType;
import com.vmware.vim.binding.lookup.ServiceRegistration.Filter;
import com.vmware.vim.binding.lookup.ServiceRegistration.Info;
import com.vmware.vim.binding.lookup.ServiceRegistration.ServiceType;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LsClient {
    /**
     * Together these select the lookup VMODL version whose version class is used to create the
     * client.
     */
    private static final String VMODL_TYPE = "lookup";
    private static final String VMODL_VERSION = "2.0";

    private static final Map<URI, ServiceRegistration> REGISTRATIONS = new ConcurrentHashMap<>();

    /**
     * The first call for a lookup service URI builds a VMODL context, client and stub; later calls
     * for that URI share the stub and its client, which is never shut down.
     */
    public static ServiceRegistration getServiceRegistration(URI lsUri) {
        // If building the stub throws, computeIfAbsent records no entry, so the next call for that
        // URI tries again.
        return REGISTRATIONS.computeIfAbsent(lsUri, uri -> {
            VmodlContext vmodlContext = createContext();
            Client vmomiClient = createLsClient(vmodlContext, uri);
            return (ServiceRegistration)vmomiClient.createStub(ServiceRegistration.class, ServiceRegistration.class.getSimpleName());
        });
    }

    private static Client createLsClient(VmodlContext vmodlContext, URI lsUri) {
        VmodlVersionMap versionMap = vmodlContext.getVmodlVersionMap();
        VmodlVersion version = versionMap.findVersion(VMODL_TYPE, VMODL_VERSION);
        return VmomiClientUtil.createVmomiClient(lsUri, version.getVersionClass(), vmodlContext);
    }

    /**
     * Context creation is synchronized on the class, so first calls for different URIs that run at
     * the same time build their contexts one after another.
     */
    private static synchronized VmodlContext createContext() {
        String pkg = ServiceRegistration.class.getPackage().getName();
        return VmodlContext.createContext(new String[] { pkg });
    }

    public static Info getVcServiceInfo(URI lsUri, String vcUuid) {
        ServiceRegistration lsClient = getServiceRegistration(lsUri);

        // Lists every vcenterserver service of type com.vmware.cis that has a vmomi com.vmware.vim
        // endpoint, then matches on service id. A null list is treated as an error, while no match
        // returns null.
        Info[] vcenterServerInfoArr = lsClient.list(new Filter(
                null /* serviceId */,
                null /* nodeId */,
                new ServiceType("com.vmware.cis", "vcenterserver"),
                new EndpointType("vmomi", "com.vmware.vim")));
        if (vcenterServerInfoArr == null) {
            throw ExceptionsDecorator.getRuntimeException("Failed to acquire VC with UUID %1$s from LS %2$s.", vcUuid, lsUri);
        }

        for (Info vcenterServerInfo : vcenterServerInfoArr) {
            if (vcenterServerInfo.getServiceId().equals(vcUuid)) {
                return vcenterServerInfo;
            }
        }

        return null;
    }

}
