/*
 * Queries recovery plans by walking the recovery folder tree with the property collector, and
 * reads plan states. getBasicRecoveryPlans and getRecoveryPlanStatuses each build their own
 * property spec and share the walk in getRecoveryPlans. getRecoveryPlanMoRefs then picks the plan
 * references out of such a result. isRecoverySiteLocal maps a plan state to a boolean: false for
 * three states and true for all the others it lists.
 */
package com.vmware.srm.client.impex.utils;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.impex.tool.ImpexImportSrmContext;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.srm.client.topology.impl.vmomi.ClientUtils;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.constants.dr.recovery.RECOVERY_PLAN;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class PlanUtil {
   public static ManagedObjectReference getRootFolder(String guid) {
      return ClientUtils.createMoRef("DrFolder", "DrRecoveryRootFolder", guid);
   }

   public static Promise<PcResult> getBasicRecoveryPlans(ServersView srmView, ManagedObjectReference root) {
      // localSettings is fetched only when the import config allows overriding protection
      // settings. This needs an active import context, because ImpexImportSrmContext.get() is
      // called whatever the flag.
      String[] props = ImpexImportSrmContext.get().getImportConfig().allowOverrideProtectionSettings()
               ? new String[] { RECOVERY_PLAN.INFO_.NAME, "localSettings" }
               : new String[] { RECOVERY_PLAN.INFO_.NAME };

      PropertyCollector.PropertySpec recoveryPlanSpec = PCUtil.createPropertySpec("DrRecoveryRecoveryPlan", props);
      return getRecoveryPlans(srmView, root, recoveryPlanSpec);
   }

   /**
    * Builds the recovery root from guid and asks for plan name, state info and per-VM recovery
    * status.
    */
   public static Promise<PcResult> getRecoveryPlanStatuses(ServersView srmView, String guid) {
      ManagedObjectReference root = getRootFolder(guid);
      PropertyCollector.PropertySpec recoveryPlanSpec = PCUtil.createPropertySpec("DrRecoveryRecoveryPlan",
                                                             new String[] { RECOVERY_PLAN.INFO_.NAME,
                                                             RECOVERY_PLAN.INFO_.STATE_INFO,
                                                             "vmRecoveryStatus" });

      return getRecoveryPlans(srmView, root, recoveryPlanSpec);
   }

   /**
    * A null result gives an empty list. Otherwise only DrRecoveryRecoveryPlan references are kept,
    * which drops the folder objects that the walk also reports with their folder properties.
    */
   public static List<ManagedObjectReference> getRecoveryPlanMoRefs(PcResult pcResult) {
      if (pcResult == null)
         return Collections.emptyList();

      return pcResult.getMoRefs().stream()
               .filter(moRef -> "DrRecoveryRecoveryPlan".equals(moRef.getType()))
               .collect(Collectors.toList());
   }

   /**
    * The caller's spec decides which plan properties come back. Folder name and childEntity are
    * always requested as well, and the recursive childEntity loop reaches plans in nested folders.
    */
   public static Promise<PcResult> getRecoveryPlans(ServersView srmView,
            ManagedObjectReference root,
            PropertyCollector.PropertySpec recoveryPlanSpec) {
      PropertyCollector.PropertySpec folderSpec = PCUtil.createPropertySpec("DrFolder",
                                                          new String[] { "name", "childEntity" });

      ObjectSpecBuilder specBuilder = new ObjectSpecBuilder(root);
      ObjectSpecBuilder.TraversalSpecBuilder rootTraversal = specBuilder.traverseTo("childEntity");
      rootTraversal.loopTo(rootTraversal.getName());

      PropertyCollector.FilterSpec filterSpec = new PropertyCollector.FilterSpec(
               new PropertyCollector.PropertySpec[]{recoveryPlanSpec, folderSpec},
               new PropertyCollector.ObjectSpec[]{specBuilder.build() },
               true);

      return PCUtil.retrieveProperties(srmView, new PropertyCollector.FilterSpec[]{filterSpec});
   }

   /**
    * Throws for null. It returns false only for readySending, peerFailedOver and
    * peerReprotectIncomplete, and true for every other state the switch lists. For example,
    * testComplete falls through its case group to return true.
    */
   public static boolean isRecoverySiteLocal(RecoveryPlan.RecoveryState state) throws IllegalArgumentException {
      if (state == null)
         throw new IllegalArgumentException("No recovery plan state provided");

      switch (state) {
         case readySending:
         case peerFailedOver:
         case peerReprotectIncomplete:
            return false;
         case readyReceiving:
         case noProtectionGroups:
         case readyMixed:
         case deleting:
         case testInProgress:
         case groupsInUse:
         case testComplete:
         case testInterrupted:
         case cleanupInProgress:
         case cleanupIncomplete:
         case cleanupInterrupted:
         case failoverInProgress:
         case failedOver:
         case partialFailover:
         case failedOverSplit:
         case failoverIncomplete:
         case failoverInterrupted:
         case reprotectInProgress:
         case reprotectIncomplete:
         case partialReprotect:
         case reprotectInterrupted:
         case unknownState:
         case syncConflict:
         case testInitiated:
         case failoverInitiated:
         case rollbackInitiated:
         case reprotectInitiated:
            return true;
      }

      // Reached only for an enum constant that the switch doesn't list.
      throw new IllegalArgumentException("Unknown recovery plan state: " + state.toString());
   }

}
