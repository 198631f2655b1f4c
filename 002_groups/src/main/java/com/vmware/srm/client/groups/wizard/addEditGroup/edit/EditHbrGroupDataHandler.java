/*
 * Handles an edit request for an Hbr group. It casts the input to HbrGroupReconfigureSpec and the
 * context view to SrmServersView and hands both to the inherited editGroup flow. That flow asks
 * reconfigureGroupTask for a ModifyHbrGroupTask and returns an OperationResult carrying the group
 * and the task reference.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup.edit;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.groups.wizard.addEditGroup.data.specs.HbrGroupReconfigureSpec;
import com.vmware.srm.client.groups.wizard.addEditGroup.tasks.ModifyHbrGroupTask;
import com.vmware.srm.client.infrastructure.commonData.OperationResult;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.FreeRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.FreeRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.tasks.ComposableTask;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;

@DrInputType(value = HbrGroupReconfigureSpec.class)
public class EditHbrGroupDataHandler extends EditGroupDataHandler<HbrGroupReconfigureSpec>
      implements FreeRequestHandler {
   @Override
   public Promise<OperationResult> handle(DrData input, FreeRequestContext context) {
      // An input of any other type fails this cast with ClassCastException before editGroup runs.
      HbrGroupReconfigureSpec reconfigureSpec = (HbrGroupReconfigureSpec) input;
      SrmServersView view = (SrmServersView) context.view();
      return editGroup(reconfigureSpec, view);
   }

   @Override
   protected ComposableTask reconfigureGroupTask(
         HbrGroupReconfigureSpec spec, SrmServersView view) {
      // Called by editGroup after validation and logging. A new task is built for each request.
      return new ModifyHbrGroupTask(spec, view);
   }
}
