/*
 * Supplies the creation task for VvolGroupCreateSpec input. CreateGroupDataHandler.handle logs the
 * request, runs the task built here and resolves with the OperationResult that the task also
 * receives.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup.create;

import com.vmware.srm.client.groups.wizard.addEditGroup.data.specs.VvolGroupCreateSpec;
import com.vmware.srm.client.groups.wizard.addEditGroup.tasks.CreateVvolGroupTask;
import com.vmware.srm.client.infrastructure.commonData.OperationResult;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.FreeRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.DrRequestContext;
import com.vmware.srm.client.infrastructure.tasks.ComposableTask;

/**
 * Declares VvolGroupCreateSpec as the input type, matching the generic argument.
 */
@DrInputType(VvolGroupCreateSpec.class)
public class CreateVvolGroupDataHandler extends CreateGroupDataHandler<VvolGroupCreateSpec>
                                        implements FreeRequestHandler {
   @Override
   protected ComposableTask createGroupTask(VvolGroupCreateSpec createSpec,
                                            OperationResult result,
                                            DrRequestContext<?> context) {
      // Builds a dedicated CreateVvolGroupTask, not the CreateVmGroupTask that the Abr and Hbr
      // handlers use.
      return new CreateVvolGroupTask(createSpec, result, context);
   }
}
