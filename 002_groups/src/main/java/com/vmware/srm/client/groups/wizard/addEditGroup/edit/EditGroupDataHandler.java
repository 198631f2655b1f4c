/*
 * Shared edit flow for group reconfiguration handlers. editGroup checks the spec, logs it and
 * builds an OperationResult whose entity is the edited group. It then runs the task that the
 * subclass supplies through reconfigureGroupTask. When that task's promise completes, the returned
 * task reference is stored in the same result, which is returned.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup.edit;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.groups.wizard.addEditGroup.data.specs.BaseGroupReconfigureSpec;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.commonData.OperationResult;
import com.vmware.srm.client.infrastructure.tasks.ComposableTask;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class EditGroupDataHandler<T extends BaseGroupReconfigureSpec> {
   private static final Logger LOGGER =
         LoggerFactory.getLogger(EditGroupDataHandler.class);

   protected Promise<OperationResult> editGroup(
         T reconfigureSpec, SrmServersView view) {
      // Validate.notNull throws IllegalArgumentException here, before any task is created, when
      // the spec carries no group reference.
      Validate.notNull(reconfigureSpec.getGroupRef(), "Group Ref is null!");

      LOGGER.info(
            "Modify PG with name '{}', type - {}, protected site - {}.",
            reconfigureSpec.getName(),
            reconfigureSpec.getReplicationType(),
            reconfigureSpec.getSiteLocal() ? "local" : "remote");

      OperationResult result = new OperationResult();
      result.setEntity(reconfigureSpec.getGroupRef());

      return reconfigureGroupTask(reconfigureSpec, view)
            .run()
            .thenApply(taskResult -> {
               // The entity was set before the task ran, so only the task reference is added on
               // completion.
               result.setTask(new MoRefData(taskResult));
               return result;
            });
   }

   protected abstract ComposableTask reconfigureGroupTask (
         T spec, SrmServersView view);
}
