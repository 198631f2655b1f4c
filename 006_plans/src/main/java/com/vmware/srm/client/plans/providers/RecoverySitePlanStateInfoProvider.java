/*
 * Works out which state info to show for a recovery plan. If the recovery site is local, the
 * plan's own state is used. Otherwise the peer plan's state is fetched live, with the cached peer
 * state info as a fallback, and last the local state unless the caller asks only for the recovery
 * site. createPlanStatusInfo then maps a state plus server connectivity to display status. Callers
 * must have fetched PLAN_PROPERTIES for the plan into the PcResult passed in.
 */
package com.vmware.srm.client.plans.providers;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.plans.data.BasePlanStatusInfo;
import com.vmware.srm.client.plans.data.RecoverySitePlanStateInfo;
import com.vmware.srm.client.plans.util.PlanUtil;
import com.vmware.srm.client.plans.util.RecoveryStateProperties;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.constants.dr.recovery.RECOVERY_PLAN;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gets the StateInfo of the corresponding peer plan.
 */
public class RecoverySitePlanStateInfoProvider {
   private static final Logger LOGGER =
         LoggerFactory.getLogger(RecoverySitePlanStateInfoProvider.class);

   /**
    * The three plan properties createResult reads from pcResult; callers merge them into their own
    * property spec.
    */
   private static final String[] PLAN_PROPERTIES = new String[] {
         RECOVERY_PLAN.INFO_.STATE_INFO, RECOVERY_PLAN.PEER_.PLAN,
         RECOVERY_PLAN.PEER_.STATE_INFO };

   public static String[] getProperties() {
      // Returns the shared array itself, so callers must copy it rather than change it.
      return PLAN_PROPERTIES;
   }

   public static PropertyCollector.PropertySpec getPropertySpec() {
      return PCUtil.createPropertySpec("DrRecoveryRecoveryPlan", PLAN_PROPERTIES);
   }

   /** Creates a result for a recovery site plan state info
    * @param useOnlyRecoverySiteState set true when you want to show the recovery site stateInfo
    *                                 even when it's null.
    *                                 Set the flag to false if you prefer to see the state
    *                                 of the local plan.
    * @return the recovery site plan state info
    */
   public static Promise<RecoverySitePlanStateInfo> createResult(ManagedObjectReference planRef,
         PcResult pcResult, boolean useOnlyRecoverySiteState, ServersView view) {

      // The plan's own state info must be in pcResult, since info.state is read right away to
      // decide which site is local.
      RecoveryPlan.StateInfo info = (RecoveryPlan.StateInfo) pcResult
            .getProperty(planRef, RECOVERY_PLAN.INFO_.STATE_INFO);
      boolean isRecoverySiteLocal = PlanUtil.isRecoverySiteLocal(info.state);

      if (isRecoverySiteLocal) {
         // Local recovery site: the result keeps planRef and its own state, with no remote call.
         return Promises.resolve(new RecoverySitePlanStateInfo(planRef, info, isRecoverySiteLocal));
      }

      // Peer state info cached on the local plan; used as fallback when the live fetch fails or
      // yields nothing.
      RecoveryPlan.StateInfo peerSiteState = (RecoveryPlan.StateInfo) pcResult.getProperty(planRef,
            RECOVERY_PLAN.PEER_.STATE_INFO);

      ManagedObjectReference peerPlanRef = (ManagedObjectReference) pcResult.getProperty(planRef,
            RECOVERY_PLAN.PEER_.PLAN);
      Promise<RecoveryPlan.StateInfo> recoverySiteStatePromise = getRecoverySiteState(peerPlanRef,
            peerSiteState, view);
      return recoverySiteStatePromise.thenApply(recoverySiteState -> {
         // Example: with useOnlyRecoverySiteState false and no recovery site state, the local info
         // is returned under peerPlanRef; with true, null is kept as the state.
         if (!useOnlyRecoverySiteState && recoverySiteState == null) {
            LOGGER.warn("Recovery site stateInfo was null for plan [{}]. Using local site stateInfo: '{}'.",
                  planRef, info.state);
            return new RecoverySitePlanStateInfo(peerPlanRef, info, isRecoverySiteLocal);
         } else {
            return new RecoverySitePlanStateInfo(peerPlanRef, recoverySiteState,
                  isRecoverySiteLocal);
         }
      });

   }

   /**
    * Creates BasePlanStatusInfo from a recovery plan
    * 
    * @param stateInfo
    *           plan state info
    * @param serversConnected
    *           indicates whether servers are connected
    * @return BasePlanStatusInfo object
    */
   public static BasePlanStatusInfo createPlanStatusInfo(RecoveryPlan.StateInfo stateInfo,
         boolean serversConnected) {

      // PlanUtil derives state, status and image from the state info and connectivity, and only
      // the label is localized here from the status.
      RecoveryStateProperties properties = PlanUtil.getPlanStateProperties(stateInfo,
            serversConnected);
      BasePlanStatusInfo statusInfo = new BasePlanStatusInfo();
      statusInfo.setRecoveryState(properties.state);
      statusInfo.setPlanStatus(properties.status);
      statusInfo.setPlanStatusLabel(PlanUtil.getLocalizedStatusLabel(properties.status));
      statusInfo.setPlanStatusImage(properties.statusImage);
      return statusInfo;
   }

   private static Promise<RecoveryPlan.StateInfo> getRecoverySiteState(
         ManagedObjectReference recoveryPlanRef, RecoveryPlan.StateInfo peerStateInfo,
         ServersView view) {

      // Without a peer plan reference no fetch is attempted, so the result may be null if the
      // cached peer state is also absent.
      if (recoveryPlanRef == null) {
         // Without a peer plan reference, fall back to the peer state info.
         return Promises.resolve(peerStateInfo);
      }

      String[] properties = { RECOVERY_PLAN.INFO_.STATE_INFO };
      // materialize keeps a failed retrieval from failing the promise; a failure returns the
      // cached peer state instead.
      return PCUtil.retrieveProperties(view, recoveryPlanRef, properties).materialize()
            .thenApply(promiseResult -> {
               if (!promiseResult.isSuccessful()) {
                  return peerStateInfo;
               }

               PcResult stateResult = promiseResult.getResult();
               // tryGetProperty is used so a missing property gives null, which again falls back
               // to the cached peer state.
               RecoveryPlan.StateInfo remoteState = (RecoveryPlan.StateInfo) stateResult
                     .tryGetProperty(recoveryPlanRef, RECOVERY_PLAN.INFO_.STATE_INFO);
               return remoteState == null ? peerStateInfo : remoteState;
            });
   }

}
