package com.vmware.srm.client.plans.vms.settings;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.commonData.OperationResult;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.plans.util.PlanUtil;
import com.vmware.srm.client.plans.vms.settings.data.ProtectedVmsReconfigureData;
import com.vmware.srm.client.plans.vms.util.SppgVmsUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.recovery.RecoverySettingsRepository;
import com.vmware.vim.binding.dr.recovery.RecoverySettingsRepository.VmSettingsMapping;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Base class for mutation of VmSettings of protected VMs for a plan.
 * To summarize:
 * 1. Get the Plan's {@link RecoverySettingsRepository}
 * 2. Get the current VmSettings of the current protected VMs
 * 3. Apply mutations to the so retrieved VmSettings based on the data from getData()
 * 4. Update the protected VMs' VmSettings in the Plan
 */
public abstract class ProtectedVmsMutator {

   /**
    * Used both to reach the plan's recovery settings repository and for property lookups.
    */
   private SrmServersView _view;

   public ProtectedVmsMutator(SrmServersView view) {
      _view = view;
   }

   // A sample use case of where we use this public API /updateVmSettings/
   // is when we need to alter the recovery priority for one or more protected
   // virtual machines in a DR Plan
   public Promise<OperationResult> updateVmSettings() {
      ProtectedVmsReconfigureData data = getData();
      Promise<RecoverySettingsRepository> rsPromise = PlanUtil.getRecoverySettingsRepository(
         _view, data.getPlanMoRef().getServerGuid());

      // The repository and the VM identities are resolved concurrently; retrieval starts only when
      // both are available.
      return rsPromise.thenCombineCompose(getVmIdentities(data), (settingsRepository, vmIdentities) -> {
         return updateVmSettings(data.getPlanMoRef(), vmIdentities, settingsRepository);
      });
   }

   protected abstract RecoverySettingsRepository.VmSettingsMapping modifySetting(VmSettingsMapping settingMapping);

   protected abstract ProtectedVmsReconfigureData getData();

   private Promise<String[]> getVmIdentities(ProtectedVmsReconfigureData data) {
      // The first moRef's type decides the path for the whole array, so all refs must share one
      // type and the array must not be empty. An empty array throws
      // ArrayIndexOutOfBoundsException.
      if (data.getVmMoRefs()[0].getType().equals("DrVmIdentity")) {
         return Promises.resolve(
            Arrays.stream(data.getVmMoRefs())
               .map(ManagedObjectReference::getValue)
               .toArray(String[]::new));
      }

      // The HashSet drops duplicate refs, and the resulting identities follow set iteration order,
      // not input order.
      Set<ManagedObjectReference> moRefs =
         new HashSet<>(Arrays.asList(data.getVmMoRefs()));

      if (data.getVmMoRefs()[0].getType().equals("VirtualMachine")) {
         // protection type is storage
         return SppgVmsUtil.getVmIdentitiesForSPPlan(data.getPlanMoRef(), moRefs, _view);
      } else {
         return PCUtil.retrieveProperties(_view, moRefs, new String[] { "drVmIdentity" })
            .thenApply(pcResult ->
               moRefs.stream() // VmId::VMPG
                  .map(vmMoRef -> (String) pcResult.getProperty(vmMoRef, "drVmIdentity"))
                  .toArray(String[]::new));
      }
   }

   private Promise<OperationResult> updateVmSettings(
      MoRefData planMoref,
      String[] vmIdentities,
      RecoverySettingsRepository settingsRepository) {

      FuturePromise<VmSettingsMapping[]> vmSettingMappingsFP = new FuturePromise<>();
      // Only the mappings for the resolved identities are fetched and later written back.
      settingsRepository.retrievePlanRecoverySettings(planMoref, vmIdentities, vmSettingMappingsFP);

      return vmSettingMappingsFP
         .thenApply(this::getModifiedVmSettings)
         .thenCompose(vmSettingsToUpdate -> {
            FuturePromise<ManagedObjectReference> taskFP = new FuturePromise<>();
            // The returned task reference is passed on unchanged and wrapped together with the
            // plan.
            settingsRepository.updatePlanRecoverySettings(planMoref, vmSettingsToUpdate, taskFP);
            return taskFP;
         })
         .thenApply(taskMoRef -> applyToResult(planMoref, taskMoRef));
   }

   /**
    * Null entries in the retrieved array are removed first, so modifySetting never receives null.
    */
   private VmSettingsMapping[] getModifiedVmSettings(VmSettingsMapping[] vmSettingMappings) {
      return Arrays.stream(vmSettingMappings)
         .filter(Objects::nonNull)
         .map(this::modifySetting)
         .toArray(VmSettingsMapping[]::new);
   }

   /**
    * Pairs the plan with the update task so the caller can track the operation.
    */
   private OperationResult applyToResult(MoRefData planMoRef, ManagedObjectReference task) {
      OperationResult result = new OperationResult();
      result.setEntity(planMoRef);
      result.setTask(new MoRefData(task));

      return result;
   }
}
