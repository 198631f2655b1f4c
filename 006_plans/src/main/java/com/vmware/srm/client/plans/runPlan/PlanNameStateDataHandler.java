/*
 * Answers a request for a recovery plan's name and recovery state. handle builds a property
 * collector filter over the plan object, asking for the plan name plus the properties
 * RecoverySitePlanStateInfoProvider needs, and retrieves them through the request's
 * SrmServersView. The provider then turns that same result into state info, and the name, state
 * and recovery-site plan reference are packed into one PlanNameStateData. The retrieval has to
 * finish before the provider runs, since the provider reads from the collected result.
 */
package com.vmware.srm.client.plans.runPlan;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.plans.providers.RecoverySitePlanStateInfoProvider;
import com.vmware.srm.client.plans.runPlan.data.PlanNameStateData;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.PropertySpec;
import com.vmware.vim.constants.dr.recovery.RECOVERY_PLAN;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles requests for {@link PlanNameStateData}
 */
@DrInputType(MoRefData.class)
public class PlanNameStateDataHandler implements SrmRequestHandler {

   private static final Logger LOGGER = LoggerFactory.getLogger(PlanNameStateDataHandler.class);

   @Override
   public Promise<DrData> handle(DrData input, SrmRequestContext context) {
      var moRef = (MoRefData) input;
      // The cast succeeds on a null input, so this check is where a null request fails, with an
      // IllegalArgumentException naming "moRef".
      Validate.notNull(moRef, "moRef");

      var view = (SrmServersView) context.view();

      LOGGER.trace("Getting name and state for plan: [{}].", moRef);

      // Retrieve properties
      var objectSpecs = createObjectSpecs(moRef);
      var propSpecs = createPropertySpecs();
      var planInfoFilterSpec = PCUtil.createFilterSpec(objectSpecs, propSpecs);

      var pcResultPromise = PCUtil.retrieveProperties(view, planInfoFilterSpec);

      // thenCompose rather than thenApply, because building the result waits on a second promise
      // from the state provider.
      return pcResultPromise.thenCompose(pcResult -> createPlanNameStateData(moRef, pcResult, view));
   }

   /**
    * No traversal steps are added, unlike the protection group walk in PlanInfoDataHandler, so the
    * filter starts from the plan object alone.
    */
   private ObjectSpec[] createObjectSpecs(ManagedObjectReference moRef) {
      return new ObjectSpec[] {
            new ObjectSpecBuilder(moRef).build()
      };
   }

   /**
    * Creates the property specs to retrieve the data from the recovery site.
    *
    * @return the property specs to retrieve the data from the recovery site
    */
   private PropertySpec[] createPropertySpecs() {
      List<PropertySpec> result = new ArrayList<>();
      result.add(PCUtil.createPropertySpec("DrRecoveryRecoveryPlan", new String[] {
            RECOVERY_PLAN.INFO_.NAME
      }));
      // The provider's own spec must be in the same filter, because createResult reads its inputs
      // from this pcResult and has nothing else to read from.
      result.add(RecoverySitePlanStateInfoProvider.getPropertySpec());

      return result.toArray(new PropertySpec[result.size()]);
   }

   /**
    * Creates the result data after the PC result has arrived.
    *
    * @param planMoRef
    *           the plan MoRef
    * @param pcResult
    *           the PC result
    * @param view
    *           view to query for protected site information
    * @return the plan name and state data
    */
   private Promise<PlanNameStateData> createPlanNameStateData(ManagedObjectReference planMoRef, PcResult pcResult,
         SrmServersView view) {

      var planStateInfoPromise = RecoverySitePlanStateInfoProvider.createResult(planMoRef, pcResult, false, view);
      return planStateInfoPromise.thenApply((planStateInfo) -> {
         var result = new PlanNameStateData();
         result.setName(pcResult.getProperty(planMoRef, RECOVERY_PLAN.INFO_.NAME));
         result.setRecoveryState(planStateInfo.stateInfo.state);
         // planStateInfo.plan is the plan's reference at its recovery site, the one
         // RunRecoveryPlanHandler uses to find which SRM server should run it.
         result.setRecoverySitePlan(planStateInfo.plan);
         LOGGER.trace("Plan: [{}], name: {}, state: {}.", planMoRef, result.getName(), result.getRecoveryState());

         return result;
      });
   }

}
