/*
 * Supplies the creation task for SpGroupCreateSpec input. The inherited handle logs the request,
 * runs the task returned here and resolves with the same OperationResult, with its task field set.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup.create;

import com.vmware.srm.client.groups.wizard.addEditGroup.data.specs.SpGroupCreateSpec;
import com.vmware.srm.client.groups.wizard.addEditGroup.tasks.CreateSPPGTask;
import com.vmware.srm.client.infrastructure.commonData.OperationResult;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.FreeRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.DrRequestContext;
import com.vmware.srm.client.infrastructure.tasks.ComposableTask;

/**
 * Declares SpGroupCreateSpec as the input type, matching the class's generic argument.
 */
@DrInputType(SpGroupCreateSpec.class)
public class CreateSpGroupDataHandler extends CreateGroupDataHandler<SpGroupCreateSpec>
                                      implements FreeRequestHandler {
   @Override
   protected ComposableTask createGroupTask(SpGroupCreateSpec createSpec,
                                            OperationResult result,
                                            DrRequestContext<?> context) {
      // Uses CreateSPPGTask instead of the CreateVmGroupTask that the Abr and Hbr handlers share.
      return new CreateSPPGTask(createSpec, result, context);
   }
}
