/*
 * Supplies the group-creation task for AbrGroupCreateSpec input. CreateGroupDataHandler.handle
 * logs the request, calls createGroupTask here and runs the task, then returns the result holding
 * the task reference.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup.create;

import com.vmware.srm.client.groups.wizard.addEditGroup.data.specs.AbrGroupCreateSpec;
import com.vmware.srm.client.groups.wizard.addEditGroup.tasks.CreateVmGroupTask;
import com.vmware.srm.client.infrastructure.commonData.OperationResult;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.FreeRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.DrRequestContext;
import com.vmware.srm.client.infrastructure.tasks.ComposableTask;

/**
 * Declares AbrGroupCreateSpec as the input type, matching the generic argument given to
 * CreateGroupDataHandler.
 */
@DrInputType(AbrGroupCreateSpec.class)
public class CreateAbrGroupDataHandler extends CreateGroupDataHandler<AbrGroupCreateSpec>
                                       implements FreeRequestHandler {
   @Override
   protected ComposableTask createGroupTask(AbrGroupCreateSpec createSpec,
                                            OperationResult result,
                                            DrRequestContext<?> context) {
      // Reuses the same generic CreateVmGroupTask that the Hbr handler builds.
      return new CreateVmGroupTask<>(createSpec, result, context);
   }
}
