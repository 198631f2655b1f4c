/*
 * Helpers for building managed object references from VMODL type names, finding SSO registrations
 * through the lookup service, logging into SSO, and polling a task until a caller-supplied check
 * reports it complete.
 */
package com.vmware.srm.o11n.util;

import ch.dunes.vso.sdk.ssl.ISslService;

import com.vmware.srm.o11n.SrmPluginVmodlContext;
import com.vmware.srm.o11n.connection.impl.cis.LsClient;
import com.vmware.srm.o11n.connection.impl.cis.SSOClient;
import com.vmware.srm.o11n.exception.ExceptionsDecorator;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.types.VmodlType;

import java.net.URI;
import java.util.function.Function;

public class Util {

    /**
     * Poll interval for waitOnTask, in milliseconds.
     */
    private static final int SLEEP_TIME = 500;

    public static ManagedObjectReference createMoref(Class<?> clazz) {
        String morefType = getMorefType(clazz);
        // The WSDL type name serves as both the type and the value, with no server GUID.
        return createMoref(morefType, morefType, null);
    }

    public static ManagedObjectReference createMoref(String type, String value, String serverGuid) {
        ManagedObjectReference moref = new ManagedObjectReference(type, value, serverGuid);

        return moref;
    }

    public static ManagedObjectReference createMoref(Class<?> clazz, String value, String serverGuid) {
        String morefType = getMorefType(clazz);
        return createMoref(morefType, value, serverGuid);
    }

    public static String getMorefType(Class<?> clazz) {
        // Maps a binding class to its WSDL name through the plugin's VMODL type map.
        VmodlType vmodlType = SrmPluginVmodlContext.getContext().getVmodlTypeMap().getVmodlType(clazz);
        
        if (vmodlType == null) {
            // A class with no mapping throws here instead of producing a reference with a null
            // type.
            throw new IllegalStateException(String.format("Unable to get VmodlType for %s.", clazz));
        }
        
        return vmodlType.getWsdlName();
    }

    public static ServiceRegistration.Info[] findSsoInfo(URI lsUri){
        ServiceRegistration ls = LsClient.getServiceRegistration(lsUri);
        return findSsoInfo(ls);
    }

    public static ServiceRegistration.Info[] findSsoInfo(ServiceRegistration ls){
        // Filters only by service type, combining PRODUCT with CS_SERVICE_TYPE; the other filter
        // fields are passed as null.
        ServiceRegistration.Filter f = new ServiceRegistration.Filter(null, null,
                new ServiceRegistration.ServiceType(ManagedObjectConstants.PRODUCT,
                        ManagedObjectConstants.CS_SERVICE_TYPE), null);
        return ls.list(f);
    }

    public static SSOClient getSsoClient(ISslService sslService,
                                         URI lsUri,
                                          String username, String password) {
        // Credentials are checked before any lookup service call, so missing ones fail without
        // contacting a server.
        if (username == null || password == null) {
            throw ExceptionsDecorator.getRuntimeException("Remote site not logged in.");
        }
        // Takes the first matching registration. An empty result throws
        // ArrayIndexOutOfBoundsException.
        ServiceRegistration.Info ssoInfo = findSsoInfo(lsUri)[0];
        SSOClient ssoClient = new SSOClient(ssoInfo, sslService);
        ssoClient.loginUsingPassword(username, password);
        return ssoClient;
    }

    /**
     * Blocks the calling thread with no timeout, re-checking every 500 ms. If the first check
     * already returns true, it returns without sleeping.
     */
    public static <T extends ManagedObject> void waitOnTask(T task, Function<T, Boolean> isComplete) {
        while (!isComplete.apply(task)) {
            try {
                Thread.sleep(SLEEP_TIME);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before throwing, so code further up the stack can
                // still see that the thread was interrupted.
                Thread.currentThread().interrupt();
                throw ExceptionsDecorator.getRuntimeException(e, "The thread is interrupted");
            }
        }
    }


}
