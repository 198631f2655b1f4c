/*
 * Links a newly created protection group to a recovery plan. Depending on the create spec, run
 * does one of three things: it dispatches a request to create a new plan containing the group,
 * dispatches one to edit an existing plan and add the group, or does nothing. Its promise resolves
 * to the task reference from the dispatched request, or to null when no plan work is asked for.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup.tasks;

import com.vmware.dr.client.shared.data.plans.CreatePlanData;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.groups.wizard.addEditGroup.data.specs.BaseGroupCreateSpec;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.commonData.OperationResult;
import com.vmware.srm.client.infrastructure.requestHandlers.context.DrRequestContext;
import com.vmware.srm.client.infrastructure.tasks.ComposableTask;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddToPlanTask implements ComposableTask {
   private static final Logger LOGGER = LoggerFactory.getLogger(AddToPlanTask.class);

   private final BaseGroupCreateSpec _spec;
   private final DrRequestContext<?> _context;
   private final ManagedObjectReference _groupRef;

   public AddToPlanTask(
         BaseGroupCreateSpec spec, DrRequestContext<?> context,
         ManagedObjectReference groupRef) {
      _spec = spec;
      _context = context;
      _groupRef = groupRef;
   }

   @Override
   public Promise<ManagedObjectReference> run() {
      // A non-blank planToCreate wins over addToPlan. Null, empty or whitespace-only names fall
      // through, so a name of "  " with addToPlan set edits the existing plan instead.
      if (StringUtils.isNotBlank(_spec.planToCreate)) {
         LOGGER.info("Create plan with name '{}' for group '{}' from 'create protection group'.",
               _spec.planToCreate, _groupRef.getValue());

         CreatePlanData planData = new CreatePlanData();
         planData.setName(_spec.planToCreate);
         planData.setRecoverySiteLocal(_spec.getSiteLocal());
         planData.setContextObject(_spec.srmSiteToCreatePlan);
         planData.setGroupsToAdd(new MoRefData[] { new MoRefData(_groupRef) });

         return _context.dispatch("createRecoveryPlan", planData)
            .thenApply(taskResult -> (MoRefData)taskResult);
      } else if (_spec.addToPlan != null) {
         LOGGER.info("Adding PG '{}' to existing RP '{}'.",
               _groupRef.getValue(), _spec.addToPlan.getValue());

         CreatePlanData planData = new CreatePlanData();
         planData.setContextObject(_spec.addToPlan);
         planData.setGroupsToAdd(new MoRefData[] { new MoRefData(_groupRef) });

         // The edit request answers with an OperationResult, so the task reference is taken from
         // it. In the create branch the dispatch result is used directly.
         return _context.dispatch("editRecoveryPlan", planData).thenApply(taskResult ->
            ((OperationResult)taskResult).getTask());
      } else {
         return Promises.resolve(null);
      }
   }
}
