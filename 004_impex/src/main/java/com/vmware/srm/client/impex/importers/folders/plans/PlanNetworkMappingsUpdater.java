/*
 * Replaces a recovery plan's test network mappings with those from an imported plan.
 * buildUpdateSpec converts the imported networks into mappings to add and reads the plan's current
 * mappings from a pre-fetched property result as keys to remove. updateRecoveryPlan sends that
 * spec through the recovery manager's reconfigurePlan call and monitors the returned task.
 * Failures are logged and recorded as localized import errors.
 */
package com.vmware.srm.client.impex.importers.folders.plans;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.impex.configurables.mappings.RecoveryTestNetworkMappingConverter;
import com.vmware.srm.client.impex.configurables.plans.IeRecoveryPlan;
import com.vmware.srm.client.impex.importers.inventory.InventoryExtractor;
import com.vmware.srm.client.impex.tool.ImpexImportSrmContext;
import com.vmware.srm.client.impex.utils.IContextUtil;
import com.vmware.srm.client.impex.utils.ImpexL10N;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.vim.binding.dr.InventoryMapperBase;
import com.vmware.vim.binding.dr.recovery.RecoveryManager;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan;
import com.vmware.vim.binding.dr.recovery.RecoveryPlanSpec;
import com.vmware.vim.binding.dr.recovery.TestNetworkMapping;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlanNetworkMappingsUpdater {
   private static final Logger LOGGER = LoggerFactory.getLogger(PlanNetworkMappingsUpdater.class);
   /**
    * Passed to IContextUtil to pick which SRM service and content the recovery manager stub is
    * built from.
    */
   private final boolean _local;
   private final InventoryExtractor.InventoryLookup _inventory;
   /**
    * Pre-fetched property result; buildUpdateSpec reads each plan's "localSettings" from it by
    * moRef.
    */
   private final PcResult _basicRpsPcResult;

   public PlanNetworkMappingsUpdater(boolean local, InventoryExtractor.InventoryLookup inventory, PcResult basicRpsPcResult) {
      _local = local;
      _inventory = inventory;
      _basicRpsPcResult = basicRpsPcResult;
   }

   public Promise<Void> updateRecoveryPlan(IeRecoveryPlan ieRecoveryPlan, ManagedObjectReference planMoRef) {
      LOGGER.info("Updating test network mappings for recovery plan '{}' with moRef '{}'", ieRecoveryPlan.getName(), planMoRef);

      // The spec is fully built before the call, so it includes the plan's existing mappings as
      // removals.
      final RecoveryPlanSpec planSpec = buildUpdateSpec(ieRecoveryPlan, planMoRef);

      final FuturePromise<ManagedObjectReference> futurePromise = new FuturePromise<>();
      RecoveryManager rm = (RecoveryManager) IContextUtil.getSrmService(_local)
            .createStub(IContextUtil.getSrmContent(_local).getRecoveryManager());
      // The asynchronous reply is a task moRef, which completes futurePromise.
      rm.reconfigurePlan(planMoRef, planSpec, futurePromise);

      // The task is monitored, so success is logged only once the reconfigure task has finished,
      // not merely when it was submitted.
      return futurePromise
            .thenCompose(taskMoRef -> ImpexImportSrmContext.get().monitor(taskMoRef))
            .onSuccess(ignored -> LOGGER.info(
                  "Successfully updated test network mappings for recovery plan '{}' with moRef '{}'.",
                  ieRecoveryPlan.getName(), planMoRef))
            .onError(error -> {
               LOGGER.warn("Unable to update test network mappings for recovery plan '{}' with moRef '{}'.",
                     ieRecoveryPlan.getName(), planMoRef, error);
               ImpexImportSrmContext.get().addError(
                     ImpexL10N.localize("plan.updateTestNetworkMappings", ieRecoveryPlan.getName()), error
               );
            })
            .thenApply(ignored -> null);
   }

   /**
    * Builds a spec that adds every imported mapping and removes every mapping the plan currently
    * has.
    */
   private RecoveryPlanSpec buildUpdateSpec(IeRecoveryPlan ieRp, ManagedObjectReference planMoRef) {
      final TestNetworkMapping[] mappingsToAdd = RecoveryTestNetworkMappingConverter.toVmodl(ieRp.getNetworks(), _inventory);

      final RecoveryPlanSpec.SiteSpec siteSpec = new RecoveryPlanSpec.SiteSpec();
      // An empty conversion leaves mappingsToAdd unset instead of sending an empty array.
      if (ArrayUtils.isNotEmpty(mappingsToAdd)) {
         siteSpec.mappingsToAdd = mappingsToAdd;
      }

      // A failed lookup is logged and yields null, so the spec then only adds mappings and removes
      // none.
      final RecoveryPlan.SiteSettings localSettings = (RecoveryPlan.SiteSettings) _basicRpsPcResult.tryGetProperty(planMoRef, "localSettings",
            error -> {
               LOGGER.warn("Unable to retrieve test network mappings for recovery plan '{}' with moRef '{}'.",
                     ieRp.getName(), planMoRef, error);
               return null;
            }
      );
      // Example: a plan holding 2 mappings, updated from an import with 3, gets a spec that
      // removes those 2 keys and adds the 3.
      if ((localSettings != null) && ArrayUtils.isNotEmpty(localSettings.testNetworkMappings)) {
         siteSpec.mappingsToRemove = Arrays.stream(localSettings.testNetworkMappings)
               .map(InventoryMapperBase.TestNetworkMapping::getKey)
               .toArray(ManagedObjectReference[]::new);
      }

      final RecoveryPlanSpec result = new RecoveryPlanSpec();
      // The name and description are resent from the imported plan along with the mapping changes.
      result.name = ieRp.getName();
      result.description= ieRp.getDescription();
      result.localSettings = siteSpec;
      return result;
   }
}
