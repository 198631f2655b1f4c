/*
 * Converts recovery plan callout specs between the vmodl CalloutSpec form and the IeCalloutSpec
 * form used for export and import. On export each spec's position enum is stored by its constant
 * name and its callouts go through CalloutConverter. On import the stored name is matched back to
 * a RecoveryPlan.Position, so the two directions round-trip as long as the name is one of the
 * listed cases. An unknown name does not stop the import: it is reported to the import context and
 * replaced by a default position.
 */
package com.vmware.srm.client.impex.configurables.plans;

import com.vmware.srm.client.impex.configurables.common.CalloutConverter;
import com.vmware.srm.client.impex.tool.ImpexImportSrmContext;
import com.vmware.srm.client.impex.utils.ImpexL10N;
import com.vmware.vim.binding.dr.recovery.Callout;
import com.vmware.vim.binding.dr.recovery.CalloutSpec;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalloutSpecConverter {

   /**
    * Used only to log unknown positions found while importing.
    */
   private static final Logger LOGGER = LoggerFactory.getLogger(CalloutSpecConverter.class);

   /**
    * Returns an empty list for a null or zero-length array rather than null. Otherwise it returns
    * one IeCalloutSpec per input spec, in the same order.
    */
   public static List<IeCalloutSpec> fromVmodl(CalloutSpec[] calloutSpecs) {
      if (ArrayUtils.isEmpty(calloutSpecs)) {
         return Collections.emptyList();
      }

      // The position is taken with name(), the exact enum constant spelling that convertPosition
      // matches on import.
      return Arrays.stream(calloutSpecs)
            .map(calloutSpec -> new IeCalloutSpec(calloutSpec.position.name(),
                                                  CalloutConverter.fromVmodl(calloutSpec.callouts)))
            .collect(Collectors.toList());
   }

   /**
    * Converts the callouts first, then the position. planName is used only to word the error for
    * an unrecognised position. An ImpexImportSrmContext must be current, since an unknown position
    * is reported to it.
    */
   public static CalloutSpec toVmodl(IeCalloutSpec ieCalloutSpec, String planName) {
      Callout[] callouts = CalloutConverter.toVmodl(ieCalloutSpec.getCallouts());
      RecoveryPlan.Position position = convertPosition(ieCalloutSpec.getPosition(), planName);
      return new CalloutSpec(position, callouts);
   }

   /**
    * Matching is exact and case-sensitive: "atBegin" maps to atBegin, but "AtBegin" or a null
    * position falls to the default branch.
    */
   private static RecoveryPlan.Position convertPosition(String iePosition, String planName) {
      // A null iePosition is switched on as an empty string, because a switch on a null String
      // throws NullPointerException.
      switch (iePosition == null ? "" : iePosition) {
         case "atBegin":
            return RecoveryPlan.Position.atBegin;
         case "beforeSyncMetadata":
            return RecoveryPlan.Position.beforeSyncMetadata;
         case "beforePresyncStorage":
            return RecoveryPlan.Position.beforePresyncStorage;
         case "beforeRestoringHostsForMigration":
            return RecoveryPlan.Position.beforeRestoringHostsForMigration;
         case "beforeSuspendRecoverySiteVmsForMigration":
            return RecoveryPlan.Position.beforeSuspendRecoverySiteVmsForMigration;
         case "beforePrepareStorageForVMotion":
            return RecoveryPlan.Position.beforePrepareStorageForVMotion;
         case "beforeVMotionVms":
            return RecoveryPlan.Position.beforeVMotionVms;
         case "beforeDisableProtectedSiteVms":
            return RecoveryPlan.Position.beforeDisableProtectedSiteVms;
         case "beforeShutdownProtectedSiteVms":
            return RecoveryPlan.Position.beforeShutdownProtectedSiteVms;
         case "beforeResumeProtectedSiteVms":
            return RecoveryPlan.Position.beforeResumeProtectedSiteVms;
         case "beforePowerOffRecoverySiteVms":
            return RecoveryPlan.Position.beforePowerOffRecoverySiteVms;
         case "beforeResumeRecoverySiteVms":
            return RecoveryPlan.Position.beforeResumeRecoverySiteVms;
         case "beforeBeginPreparePrimarySiteHosts":
            return RecoveryPlan.Position.beforeBeginPreparePrimarySiteHosts;
         case "beforeBeginPrepareStorage":
            return RecoveryPlan.Position.beforeBeginPrepareStorage;
         case "beforeSyncStorage":
            return RecoveryPlan.Position.beforeSyncStorage;
         case "beforeRestoreHosts":
            return RecoveryPlan.Position.beforeRestoreHosts;
         case "beforePrepareStorage":
            return RecoveryPlan.Position.beforePrepareStorage;
         case "beforeRestoreStorage":
            return RecoveryPlan.Position.beforeRestoreStorage;
         case "beforeDiscoverPiggybackUnits":
            return RecoveryPlan.Position.beforeDiscoverPiggybackUnits;
         case "beforeCleanupRecoveryUnits":
            return RecoveryPlan.Position.beforeCleanupRecoveryUnits;
         case "beforeCleanupConsistencyGroups":
            return RecoveryPlan.Position.beforeCleanupConsistencyGroups;
         case "beforeSuspendRecoverySiteVms":
            return RecoveryPlan.Position.beforeSuspendRecoverySiteVms;
         case "beforeSuspendProtectedSiteVms":
            return RecoveryPlan.Position.beforeSuspendProtectedSiteVms;
         case "beforeConfigureStorage":
            return RecoveryPlan.Position.beforeConfigureStorage;
         case "beforeImportVms":
            return RecoveryPlan.Position.beforeImportVms;
         case "beforeApplyingPolicies":
            return RecoveryPlan.Position.beforeApplyingPolicies;
         case "beforeRecoverPriority1Vms":
            return RecoveryPlan.Position.beforeRecoverPriority1Vms;
         case "beforeRecoverPriority2Vms":
            return RecoveryPlan.Position.beforeRecoverPriority2Vms;
         case "beforeRecoverPriority3Vms":
            return RecoveryPlan.Position.beforeRecoverPriority3Vms;
         case "beforeRecoverPriority4Vms":
            return RecoveryPlan.Position.beforeRecoverPriority4Vms;
         case "beforeRecoverPriority5Vms":
            return RecoveryPlan.Position.beforeRecoverPriority5Vms;
         case "beforeCreatePlaceholderVms":
            return RecoveryPlan.Position.beforeCreatePlaceholderVms;
         case "beforeFinalizeStorage":
            return RecoveryPlan.Position.beforeFinalizeStorage;
         case "beforeReverseReplication":
            return RecoveryPlan.Position.beforeReverseReplication;
         case "atEnd":
            return RecoveryPlan.Position.atEnd;
         // An unknown name, such as a misspelled position, is put into a localized message with
         // the bad value and the plan name. The message is logged as a warning and added to the
         // import context's errors, and the spec is still built at atBegin. Each bad spec in a
         // plan therefore adds its own error entry while the import goes on.
         default:
            String message = ImpexL10N.localize("plan.callouts", iePosition, planName);
            LOGGER.warn(message);
            ImpexImportSrmContext.get().addError(message);
            return RecoveryPlan.Position.atBegin;
      }
   }
}
