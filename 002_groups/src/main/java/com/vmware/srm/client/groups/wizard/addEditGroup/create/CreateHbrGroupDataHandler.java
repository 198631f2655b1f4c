/*
 * Supplies the creation task for HbrGroupCreateSpec input. The inherited handle logs the request,
 * runs this task and resolves with an OperationResult carrying the task reference.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup.create;

import com.vmware.srm.client.groups.wizard.addEditGroup.data.specs.HbrGroupCreateSpec;
import com.vmware.srm.client.groups.wizard.addEditGroup.tasks.CreateVmGroupTask;
import com.vmware.srm.client.infrastructure.commonData.OperationResult;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.FreeRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.DrRequestContext;
import com.vmware.srm.client.infrastructure.tasks.ComposableTask;

/**
 * Declares HbrGroupCreateSpec as the accepted input, the same type bound to
 * CreateGroupDataHandler's parameter.
 */
@DrInputType(HbrGroupCreateSpec.class)
public class CreateHbrGroupDataHandler extends CreateGroupDataHandler<HbrGroupCreateSpec>
                                       implements FreeRequestHandler {

   @Override
   protected ComposableTask createGroupTask(HbrGroupCreateSpec createSpec,
                                            OperationResult result,
                                            DrRequestContext<?> context) {
      // The same CreateVmGroupTask used for Abr specs, with its type argument inferred here for
      // Hbr.
      return new CreateVmGroupTask<>(createSpec, result, context);
   }
}
