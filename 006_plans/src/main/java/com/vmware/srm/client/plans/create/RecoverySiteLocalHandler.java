/*
 * Reports, as a BooleanDrData, whether the recovery site is local for an add or edit context. Only
 * when an existing recovery plan is being edited does it read the plan's recovery state and ask
 * PlanUtil. In every other case it checks SRM connectivity and reports the recovery site as local
 * exactly when the remote site is not connected.
 */
package com.vmware.srm.client.plans.create;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.BooleanDrData;
import com.vmware.srm.client.infrastructure.connectivity.utils.ConnectivityUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.plans.create.data.AddEditModeData;
import com.vmware.srm.client.plans.util.PlanUtil;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.constants.dr.recovery.RECOVERY_PLAN;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks if current context (AddEditModeData)
 * has recovery site locally
 */
@DrInputType(value = AddEditModeData.class)
public class RecoverySiteLocalHandler implements SrmRequestHandler {
   private static final Logger LOGGER =
         LoggerFactory.getLogger(RecoverySiteLocalHandler.class);

   @Override
   public Promise<? extends DrData> handle(DrData input,
                                           SrmRequestContext context) {
      AddEditModeData addEditModeData = (AddEditModeData) input;
      SrmServersView view =
            (com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView) context
                  .view();

      ManagedObjectReference moRef = addEditModeData.getMoRef();

      BooleanDrData result = new BooleanDrData();

      // Both conditions are needed: a plan MoRef in add mode, or any other MoRef in edit mode,
      // falls back to the connectivity check.
      if ("DrRecoveryRecoveryPlan"
            .equals(moRef.getType()) && addEditModeData.isEditMode()) {
         Promise<Boolean> isRecoverySiteLocalPromise = isRecoverySiteLocal(
               moRef, view);
         // The value set here may be null when the plan has no state or is in the
         // noProtectionGroups state, so the answer then stays undetermined rather than false.
         return isRecoverySiteLocalPromise.thenApply(isRecoverySiteLocal -> {
            result.setValue(isRecoverySiteLocal);
            return result;
         });
      } else {
         // recovery site is local unless the remote site is connected
         return ConnectivityUtil.getSrmConnectedData(addEditModeData.getMoRef(), view)
               .thenApply(connected -> {
                  // With a connected remote site the answer is false; without a connection the
                  // answer is true and a warning is logged.
                  if (connected.isRemoteSiteConnected()) {
                     result.setValue(false);
                  } else {
                     result.setValue(true);
                     LOGGER.warn("Cannot get remote site reference");
                  }
                  return result;
               });
      }
   }

   private Promise<Boolean> isRecoverySiteLocal(ManagedObjectReference ref,
                                                SrmServersView view) {
      Promise<PcResult> request = PCUtil.retrieveProperties(view, ref,
            new String[] {RECOVERY_PLAN.INFO_.STATE_INFO_.STATE});

      return request.thenApply(pcResult -> {
         // the requested property holds the recovery state itself
         RecoveryPlan.RecoveryState state = (RecoveryPlan.RecoveryState) pcResult.getProperty(ref,
               RECOVERY_PLAN.INFO_.STATE_INFO_.STATE);

         // Example: the state noProtectionGroups or a missing state yields null; any other state
         // yields PlanUtil.isRecoverySiteLocal(state) wrapped as a Boolean.
         return state != null
               && state != RecoveryPlan.RecoveryState.noProtectionGroups
               ? Boolean.valueOf(PlanUtil.isRecoverySiteLocal(state)) : null;
      });
   }
}
