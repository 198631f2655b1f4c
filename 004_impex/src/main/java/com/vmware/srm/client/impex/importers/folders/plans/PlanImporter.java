/*
 * Builds a RecoveryPlanSpec from an imported recovery plan and asks the RecoveryManager on the
 * local or remote SRM server to create it in a given folder. The creation task is then monitored
 * through the import context. buildRpSpec fills in basic settings (name, description, protection
 * groups from the groups lookup), network settings (test network mappings and suspended VMs from
 * the inventory), and callout specs. Group or VM ids that cannot be resolved are recorded as
 * import errors and dropped, and the plan is still created.
 */
package com.vmware.srm.client.impex.importers.folders.plans;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.impex.configurables.mappings.RecoveryTestNetworkMappingConverter;
import com.vmware.srm.client.impex.configurables.plans.CalloutSpecConverter;
import com.vmware.srm.client.impex.configurables.plans.IeCalloutSpec;
import com.vmware.srm.client.impex.configurables.plans.IeRecoveryPlan;
import com.vmware.srm.client.impex.importers.folders.groups.GroupImporter;
import com.vmware.srm.client.impex.importers.inventory.InventoryExtractor;
import com.vmware.srm.client.impex.tool.ImpexImportSrmContext;
import com.vmware.srm.client.impex.utils.IContextUtil;
import com.vmware.srm.client.impex.utils.ImpexL10N;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.recovery.CalloutSpec;
import com.vmware.vim.binding.dr.recovery.RecoveryManager;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan;
import com.vmware.vim.binding.dr.recovery.RecoveryPlanSpec;
import com.vmware.vim.binding.dr.recovery.TestNetworkMapping;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates dr recovery plans.
 */
public class PlanImporter {

   private static final Logger LOGGER = LoggerFactory.getLogger(PlanImporter.class);

   /**
    * Chooses the server whose RecoveryManager creates the plan and which server pair reference is
    * passed as the remote site.
    */
   private final boolean _local;

   private final InventoryExtractor.InventoryLookup _inventory;

   private final GroupImporter.GroupsLookup _groupsLookup;

   public PlanImporter(
         boolean local, InventoryExtractor.InventoryLookup inventory,
         GroupImporter.GroupsLookup groupsLookup) {
      this._local = local;
      this._inventory = inventory;
      this._groupsLookup = groupsLookup;
   }

   /**
    * Creates recovery plan on the provided location (SRM folder).
    */
   public Promise<ManagedObjectReference> create(IeRecoveryPlan ieRecoveryPlan,
         ManagedObjectReference location) {
      // Null arguments reject the promise instead of throwing, so callers see them on the same
      // error path as server failures.
      if (ieRecoveryPlan == null) {
         return Promises.reject(
               new IllegalArgumentException("IeRecoveryPlan is null."));
      }
      if (location == null) {
         return Promises.reject(
               new IllegalArgumentException("Location moRef is null."));
      }

      SrmService service = IContextUtil.getSrmService(_local);
      RecoveryManager rm = service
            .createStub(IContextUtil.getSrmContent(_local).getRecoveryManager());

      RecoveryPlanSpec spec = buildRpSpec(ieRecoveryPlan, _inventory);
      // A local importer passes the local pair's server reference, otherwise the remote pair's.
      ManagedObjectReference remoteSiteMoRef =
            _local ? ImpexImportSrmContext.get().getServersDataWrapper().getLocalPair()
                  .pairServerVmomiRef()
                  : ImpexImportSrmContext.get().getServersDataWrapper().getRemotePair()
                        .pairServerVmomiRef();
      LOGGER.info("Creating recovery plan '{}' on server with guid '{}'.",
            ieRecoveryPlan.getName(), rm._getRef().getServerGuid());
      // createRecoveryPlan delivers a task reference; the returned promise carries whatever the
      // monitored task yields, which PlanFolderImporter casts to the plan's reference.
      FuturePromise<ManagedObjectReference> taskMoRefPromise = new FuturePromise<>();
      rm.createRecoveryPlan(location, spec, remoteSiteMoRef,
            taskMoRefPromise);

      return taskMoRefPromise.thenCompose(taskMoRef -> ImpexImportSrmContext.get()
                  .monitor(taskMoRef));
   }

   private RecoveryPlanSpec buildRpSpec(IeRecoveryPlan ieRecoveryPlan,
         InventoryExtractor.InventoryLookup inventory) {
      RecoveryPlanSpec spec = new RecoveryPlanSpec();

      setBasicSettings(ieRecoveryPlan, spec);
      setNetworkSettings(ieRecoveryPlan, spec, inventory);
      setCalloutSpecs(ieRecoveryPlan, spec);

      return spec;
   }

   private void setBasicSettings(IeRecoveryPlan ieRecoveryPlan,
         RecoveryPlanSpec spec) {
      spec.setName(ieRecoveryPlan.getName());
      spec.setDescription(ieRecoveryPlan.getDescription());
      spec.setGroupsToAdd(convertProtectionGroups(ieRecoveryPlan));
   }

   /**
    * Returns null rather than an empty array when there are no ids or none resolve, leaving
    * groupsToAdd unset. Example: ids [a, b] with only a known gives [ref(a)] and records one error
    * for b.
    */
   private ManagedObjectReference[] convertProtectionGroups(
         IeRecoveryPlan ieRecoveryPlan) {
      List<String> ids = ieRecoveryPlan.getProtectionGroups();
      if (CollectionUtils.isEmpty(ids)) {
         LOGGER.debug("No plan protection group ids.");
         return null;
      }

      ManagedObjectReference[] protectionGroups = ids.stream()
            .filter(id -> {
               boolean isPresent = _groupsLookup.containsKey(id);
               if (!isPresent) {
                  ImpexImportSrmContext context = ImpexImportSrmContext.get();
                  // names().getPg supplies the group's display name for the message, together with
                  // the plan name.
                  String msg = ImpexL10N.localize("plan.addGroup",
                        context.names().getPg(id), ieRecoveryPlan.getName());
                  LOGGER.warn(msg);
                  context.addError(msg);
               }

               return isPresent;
            })
            .map(_groupsLookup::get)
            .toArray(ManagedObjectReference[]::new);
      if (ArrayUtils.isEmpty(protectionGroups)) {
         LOGGER.debug("No plan protection groups morefs.");
         return null;
      }

      return protectionGroups;
   }

   /**
    * localSettings is always created, carrying whatever the converter returned; remoteSettings is
    * created empty only when there is at least one mapping, and suspended VMs are set only when
    * some resolved.
    */
   private void setNetworkSettings(IeRecoveryPlan ieRecoveryPlan, RecoveryPlanSpec spec,
         InventoryExtractor.InventoryLookup inventory) {
      TestNetworkMapping[] networkMappings = RecoveryTestNetworkMappingConverter
            .toVmodl(ieRecoveryPlan.getNetworks(), inventory);
      RecoveryPlan.KeyedVm[] keyedVms = convertKeyedVms(ieRecoveryPlan.getKeyedVms(),
            inventory, ieRecoveryPlan.getName());

      spec.localSettings = new RecoveryPlanSpec.SiteSpec();
      spec.localSettings.mappingsToAdd = networkMappings;

      if (ArrayUtils.isNotEmpty(keyedVms)) {
         spec.localSettings.setSuspendVmsToAdd(keyedVms);
      }

      if (ArrayUtils.isNotEmpty(networkMappings)) {
         spec.remoteSettings = new RecoveryPlanSpec.SiteSpec();
      }
   }

   /**
    * A null or empty list leaves the spec's callout specs unset; each entry is converted with the
    * plan name passed along.
    */
   private void setCalloutSpecs(IeRecoveryPlan ieRecoveryPlan, RecoveryPlanSpec spec) {
      List<IeCalloutSpec> calloutSpecs = ieRecoveryPlan.getCalloutSpecs();
      if (CollectionUtils.isEmpty(calloutSpecs)) {
         LOGGER.debug("CalloutSpecs are empty, for recovery plan: '{}'.",
               ieRecoveryPlan.getName());
         return;
      }

      spec.setCalloutSpecs(calloutSpecs.stream()
            .map(ieCalloutSpec -> CalloutSpecConverter.toVmodl(ieCalloutSpec,
                  ieRecoveryPlan.getName()))
            .toArray(CalloutSpec[]::new));
   }

   /**
    * Unresolved VM ids are logged, recorded and dropped before keys are assigned, so keys are
    * consecutive positions in the surviving list. Example: [v1, missing, v3] gives key 0 for v1
    * and key 1 for v3.
    */
   private RecoveryPlan.KeyedVm[] convertKeyedVms(List<String> ieKeyedVms,
         InventoryExtractor.InventoryLookup inventory, String planName) {
      if (CollectionUtils.isEmpty(ieKeyedVms)) {
         LOGGER.debug("IeKeyedVms is empty or null.");
         return null;
      }

      List<ManagedObjectReference> vms = ieKeyedVms.stream()
            .map(keyedVm -> {
               ManagedObjectReference vmMoRef = inventory.get(keyedVm);
               if (Objects.isNull(vmMoRef)) {
                  ImpexImportSrmContext context = ImpexImportSrmContext.get();
                  String msg = ImpexL10N.localize("plan.vm",
                        context.names().getVm(keyedVm), planName);
                  LOGGER.warn(msg);
                  context.addError(msg);
               }

               return vmMoRef;
            })
            .filter(Objects::nonNull)
            .collect(Collectors.toList());

      if (vms.isEmpty()) {
         LOGGER.debug("VM morefs are empty or null.");
         return null;
      }

      RecoveryPlan.KeyedVm[] keyedVms = new RecoveryPlan.KeyedVm[vms.size()];
      for (int i = 0; i < vms.size(); i++) {
         keyedVms[i] = new RecoveryPlan.KeyedVm(i, vms.get(i), null);
      }

      return keyedVms;
   }
}
