/*
 * Looks up a service's property collector reference by reading its service content asynchronously.
 * Only VcService and SrmService are handled. Any other service, including null because instanceof
 * fails on null, gets a rejected promise with IllegalArgumentException.
 */
package com.vmware.srm.client.topology.impl.utils;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.topology.client.vmomi.Service;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.srm.client.topology.client.vmomi.vc.VcService;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class Utils {

    public static Promise<ManagedObjectReference> getPropertyCollectorForService(
            Service<?, ?> service) {
        if (service instanceof VcService) {
            VcService vcService = (VcService) service;
            return vcService.getContent().thenApply(ServiceInstanceContent::getPropertyCollector);
        }

        if (service instanceof SrmService) {
            SrmService srmService = (SrmService) service;
            return srmService.getContent().thenApply(
                    content -> content.getPropertyCollector());
        }

        // The message includes the service's string form, or "null" when no service was given.
        return Promises.reject(new IllegalArgumentException("Unsupported service: " + service));
    }
}
