/*
 * Handles an edit request for an Abr group. It casts the input to AbrGroupReconfigureSpec and the
 * context view to SrmServersView, then hands both to the inherited editGroup flow. That flow calls
 * back into reconfigureGroupTask for the ModifyAbrGroupTask that does the reconfiguration.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup.edit;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.groups.wizard.addEditGroup.data.specs.AbrGroupReconfigureSpec;
import com.vmware.srm.client.groups.wizard.addEditGroup.tasks.ModifyAbrGroupTask;
import com.vmware.srm.client.infrastructure.commonData.OperationResult;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.FreeRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.FreeRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.tasks.ComposableTask;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;

@DrInputType(value = AbrGroupReconfigureSpec.class)
public class EditAbrGroupDataHandler extends EditGroupDataHandler<AbrGroupReconfigureSpec>
      implements FreeRequestHandler {
   @Override
   public Promise<OperationResult> handle(DrData input, FreeRequestContext context) {
      // An input of any other type fails this cast with ClassCastException before editGroup runs.
      // The DrInputType annotation names AbrGroupReconfigureSpec as the expected input.
      AbrGroupReconfigureSpec reconfigureSpec = (AbrGroupReconfigureSpec) input;
      SrmServersView view = (SrmServersView) context.view();
      return editGroup(reconfigureSpec, view);
   }

   @Override
   protected ComposableTask reconfigureGroupTask(
         AbrGroupReconfigureSpec spec, SrmServersView view) {
      // Called by editGroup only after the group reference check and the log line. A new task is
      // built for each request.
      return new ModifyAbrGroupTask(spec, view);
   }
}
