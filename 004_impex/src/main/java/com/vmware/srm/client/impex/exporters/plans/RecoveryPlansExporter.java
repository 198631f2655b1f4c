/*
 * Converts one recovery plan, whose properties are already held in a PcResult, into an
 * IeRecoveryPlan for export. The constructor takes the PcResult, which should have been retrieved
 * with the spec from getPropertySpec. convertToIeRecoveryPlan starts from the plan's info and then
 * adds protection groups, the recovery-site flag, test network mappings, callouts and suspended
 * VMs. Each of these comes from a private helper that reads one property from that same PcResult.
 * Protection groups and VMs are exported as string IDs built by the IdBuilder from
 * ImpexExportSrmContext.
 */
package com.vmware.srm.client.impex.exporters.plans;

import com.vmware.srm.client.impex.configurables.mappings.RecoveryTestNetworkMappingConverter;
import com.vmware.srm.client.impex.configurables.plans.CalloutSpecConverter;
import com.vmware.srm.client.impex.configurables.plans.IeCalloutSpec;
import com.vmware.srm.client.impex.configurables.plans.IeRecoveryPlan;
import com.vmware.srm.client.impex.tool.IdBuilder;
import com.vmware.srm.client.impex.tool.ImpexExportSrmContext;
import com.vmware.srm.client.impex.utils.PlanUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.vim.binding.dr.recovery.CalloutSpec;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.constants.dr.recovery.RECOVERY_PLAN;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecoveryPlansExporter {

   private static final Logger LOGGER = LoggerFactory.getLogger(RecoveryPlansExporter.class);

   private final PcResult _pcResult;

   /**
    * The info, calloutSpecs, local protection groups and local or remote suspend-VM properties
    * that this class reads come from this list, so removing a name here removes data the
    * converters read.
    */
   public static PropertyCollector.PropertySpec getPropertySpec() {
      return PCUtil.createPropertySpec(
            "DrRecoveryRecoveryPlan",
            "info",
            "calloutSpecs",
            RECOVERY_PLAN.LOCAL_SETTINGS_.SUSPEND_VMS,
            RECOVERY_PLAN.LOCAL_SETTINGS_.PROTECTION_GROUPS,
            RECOVERY_PLAN.LOCAL_SETTINGS_.TEST_NETWORK_MAPPINGS,
            RECOVERY_PLAN.REMOTE_SETTINGS_.SUSPEND_VMS,
            RECOVERY_PLAN.REMOTE_SETTINGS_.PROTECTION_GROUPS,
            RECOVERY_PLAN.REMOTE_SETTINGS_.TEST_NETWORK_MAPPINGS);
   }

   public RecoveryPlansExporter(PcResult pcResult) {
      _pcResult = pcResult;
   }

   public IeRecoveryPlan convertToIeRecoveryPlan(
         ManagedObjectReference recoveryPlan) {

      // The state inside this info decides whether the plan's recovery site is the local one.
      RecoveryPlan.Info info = (RecoveryPlan.Info) _pcResult.getProperty(recoveryPlan, "info");

      IeRecoveryPlan ieRecoveryPlan = new IeRecoveryPlan(info);
      ieRecoveryPlan.setProtectionGroups(convertPgIDs(recoveryPlan));
      // This flag must be set before convertKeyedVms runs, because that call reads it back to
      // choose which site's suspend list to export.
      ieRecoveryPlan.setRecoverySiteLocal(PlanUtil.isRecoverySiteLocal(info.getStateInfo().getState()));
      ieRecoveryPlan.setNetworks(RecoveryTestNetworkMappingConverter.fromVmodl(
              recoveryPlan, ieRecoveryPlan, _pcResult));
      ieRecoveryPlan.setCalloutSpecs(convertCallouts(recoveryPlan));
      ieRecoveryPlan.setKeyedVms(convertKeyedVms(recoveryPlan, ieRecoveryPlan.isRecoverySiteLocal()));

      return ieRecoveryPlan;
   }

   private List<String> convertPgIDs(
         ManagedObjectReference recoveryPlan) {

      // Only the local-settings protection groups are read, whichever site is the recovery site.
      ManagedObjectReference[] protectionGroups
            = (ManagedObjectReference[]) _pcResult.getProperty(recoveryPlan,
                  RECOVERY_PLAN.LOCAL_SETTINGS_.PROTECTION_GROUPS);

      IdBuilder idBuilder = ImpexExportSrmContext.getIdBuilder();

      return Arrays.stream(protectionGroups)
            .map(idBuilder::buildId)
            .collect(Collectors.toList());
   }

   private List<IeCalloutSpec> convertCallouts(
         ManagedObjectReference recoveryPlan) {

      CalloutSpec[] calloutSpecs = (CalloutSpec[]) _pcResult.getProperty(recoveryPlan, "calloutSpecs");

      return CalloutSpecConverter.fromVmodl(calloutSpecs);
   }

   private List<String> convertKeyedVms(
         ManagedObjectReference recoveryPlan,
         boolean recoverySiteLocal) {

      // Picks the suspend list of the recovery site: with recoverySiteLocal true the
      // LOCAL_SETTINGS_ list is read, otherwise the REMOTE_SETTINGS_ one.
      String propName = recoverySiteLocal
            ? RECOVERY_PLAN.LOCAL_SETTINGS_.SUSPEND_VMS
            : RECOVERY_PLAN.REMOTE_SETTINGS_.SUSPEND_VMS;

      RecoveryPlan.KeyedVm[] keyedVms = (RecoveryPlan.KeyedVm[]) _pcResult.getProperty(recoveryPlan, propName);
      IdBuilder idBuilder = ImpexExportSrmContext.getIdBuilder();

      // Each KeyedVm is reduced to its VM reference and turned into an ID, keeping the array
      // order.
      return Arrays.stream(keyedVms)
            .map(RecoveryPlan.KeyedVm::getVm)
            .map(idBuilder::buildId)
            .collect(Collectors.toList());
   }
}
