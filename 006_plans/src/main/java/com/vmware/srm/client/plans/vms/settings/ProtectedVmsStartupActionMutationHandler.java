/*
 * Handles a startup action change request by casting the input to
 * ProtectedVmsReconfigureStartupActionData. A ProtectedVmsStartupActionMutator then runs the read,
 * modify and update flow of ProtectedVmsMutator.
 */
package com.vmware.srm.client.plans.vms.settings;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.OperationResult;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.plans.vms.settings.data.ProtectedVmsReconfigureStartupActionData;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;

/**
 * Request handler that updates the startup action of protected VMs in a single plan.
 */
@DrInputType(ProtectedVmsReconfigureStartupActionData.class)
public class ProtectedVmsStartupActionMutationHandler implements SrmRequestHandler {

    @Override
    public Promise<OperationResult> handle(DrData input, SrmRequestContext context) {
        ProtectedVmsReconfigureStartupActionData data = (ProtectedVmsReconfigureStartupActionData) input;
        // The context view must be an SrmServersView, which the mutator uses to reach the plan's
        // recovery settings repository.
        ProtectedVmsMutator mutator = new ProtectedVmsStartupActionMutator(data, (SrmServersView) context.view());

        // Resolves with the plan reference and the reference of the submitted update task.
        return mutator.updateVmSettings();
    }
}
