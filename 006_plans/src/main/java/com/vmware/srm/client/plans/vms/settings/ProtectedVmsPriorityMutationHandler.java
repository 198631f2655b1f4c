/*
 * Handles a priority change request by casting the input to ProtectedVmsReconfigurePriorityData. A
 * ProtectedVmsPriorityMutator then runs the shared read, modify and update flow of
 * ProtectedVmsMutator.
 */
package com.vmware.srm.client.plans.vms.settings;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.OperationResult;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.plans.vms.settings.data.ProtectedVmsReconfigurePriorityData;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;

/**
 * Request handler that updates the recovery priority of protected VMs in a single plan.
 */
@DrInputType(ProtectedVmsReconfigurePriorityData.class)
public class ProtectedVmsPriorityMutationHandler implements SrmRequestHandler {

    @Override
    public Promise<OperationResult> handle(DrData input, SrmRequestContext context) {
        ProtectedVmsReconfigurePriorityData data = (ProtectedVmsReconfigurePriorityData) input;
        // The context view must be an SrmServersView; the mutator uses it to locate the plan's
        // recovery settings repository and to resolve VM identities.
        ProtectedVmsMutator mutator = new ProtectedVmsPriorityMutator(data, (SrmServersView) context.view());

        // The returned promise completes once the update call returns its task reference, carrying
        // the plan and task references.
        return mutator.updateVmSettings();
    }
}
