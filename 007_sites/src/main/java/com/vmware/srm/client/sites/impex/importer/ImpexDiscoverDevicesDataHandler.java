/*
 * Starts device discovery on a replicated array pair and reports the resulting task as an
 * operation result. The incoming managed object reference is turned into a stub on the SRM
 * service, and the discovery call is started. The call's task reference is then turned into an
 * OperationResult by ImpexUtil through the same service. The handler returns a promise, so the
 * request finishes only after the discovery call has delivered its task reference.
 */
package com.vmware.srm.client.sites.impex.importer;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.commonData.OperationResult;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.sites.impex.ImpexUtil;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.storage.ReplicatedArrayPair;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

@DrInputType(MoRefData.class)
public class ImpexDiscoverDevicesDataHandler implements SrmRequestHandler {

    @Override
    public Promise<OperationResult> handle(DrData input, SrmRequestContext context) {
        MoRefData replicatedApMoRef = (MoRefData) input;
        // Both casts assume the request context belongs to an SRM server extension; any other
        // server or service type fails here with a ClassCastException before any remote call is
        // made.
        SrmService srmService = (SrmService) ((SrmServer) context.extServer()).service();
        ReplicatedArrayPair replicatedArrayPair =
                (ReplicatedArrayPair) srmService.createStub(replicatedApMoRef);
        FuturePromise<ManagedObjectReference> discoverDevicesTaskPromise = new FuturePromise<>();
        // The promise is passed to the call, which fills it with the task reference; the boolean
        // argument is passed as false here, and the thenCompose below runs only once that promise
        // completes.
        replicatedArrayPair.discoverDevices(false, discoverDevicesTaskPromise);
        return discoverDevicesTaskPromise.thenCompose(discoverDevicesTask ->
                ImpexUtil.createOperationResult(discoverDevicesTask, srmService));
    }
}
