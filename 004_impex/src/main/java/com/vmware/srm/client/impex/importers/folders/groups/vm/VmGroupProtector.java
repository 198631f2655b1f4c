/*
 * Converts an imported protection group's per-VM properties into VmProtectionSpec entries, asks
 * the SRM server to protect those VMs in an existing group, and then waits for the resulting
 * tasks. protectVms drives the flow. convertVmProtectionSpec keeps only entries marked as
 * protected and builds each spec through createVmProtectionSpec. That method starts from the
 * objects preallocated by createBasicSpec, resolves ids through the shared inventory lookup, and
 * hands the recovery location settings to the converter. Task failures are logged and recorded as
 * import errors.
 */
package com.vmware.srm.client.impex.importers.folders.groups.vm;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.impex.configurables.groups.IeSrmConfigVmProtectionGroup;
import com.vmware.srm.client.impex.configurables.groups.IeVmProtectionGroupProperties;
import com.vmware.srm.client.impex.importers.inventory.InventoryExtractor;
import com.vmware.srm.client.impex.tool.ImpexImportSrmContext;
import com.vmware.srm.client.impex.utils.IContextUtil;
import com.vmware.srm.client.impex.utils.ImpexL10N;
import com.vmware.srm.client.impex.utils.TaskUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.replication.ProtectedVm;
import com.vmware.vim.binding.dr.replication.VmProtectionGroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Protects the VMs defined in a {@link IeSrmConfigVmProtectionGroup}.
 *
 */
public class VmGroupProtector {

   private static final Logger LOGGER = LoggerFactory.getLogger(VmGroupProtector.class);

   /**
    * Maps imported ids to managed object references; used for the VM itself and for each
    * placeholder folder, host and resource pool.
    */
   private final InventoryExtractor.InventoryLookup _inventory;

   private final RecoveryLocationSettingsConverter _rlsConverter;

   public VmGroupProtector(
         InventoryExtractor.InventoryLookup inventory, RecoveryLocationSettingsConverter rlsConverter) {
      this._inventory = inventory;
      this._rlsConverter = rlsConverter;
   }

   public Promise<Void> protectVms(
         IeSrmConfigVmProtectionGroup ieVmPg, ManagedObjectReference protectionGroup) {
      Validate.notNull(ieVmPg);
      Validate.notNull(protectionGroup);

      LOGGER.info("Protecting VMs for ProtectionGroup '{}'.", ieVmPg.getName());

      VmProtectionGroup.VmProtectionSpec[] specs = convertVmProtectionSpec(
            ieVmPg.getProtectionProperties());

      // Empty when the property list is null, when no entry is marked protected, or when no
      // protected entry's VM id resolves in the inventory; in those cases no server call is made
      // and the promise resolves with null.
      if (ArrayUtils.isEmpty(specs)) {
         LOGGER.info("No protection properties found for VMPG '{}'.", ieVmPg.getName());
         return Promises.resolve(null);
      }

      // The protected-site flag picks the SRM service, so the stub is created against the server
      // that owns this protection group.
      SrmService srmService = IContextUtil.getSrmService(ieVmPg.isProtectedSiteLocal());
      VmProtectionGroup vmPg = srmService.createStub(protectionGroup);

      // protectVms is asynchronous and delivers its VmTask array into this promise.
      FuturePromise<VmProtectionGroup.VmTask[]> vmTasksPromise = new FuturePromise<>();
      vmPg.protectVms(specs, vmTasksPromise);

      // Each VmTask's task reference is extracted and all of them are waited on together; the
      // result is mapped to null, so callers only observe completion.
      return vmTasksPromise
            .thenCompose(vmTasks -> TaskUtil.waitTasks(srmService, Arrays.stream(vmTasks)
                  .map(VmProtectionGroup.VmTask::getTask)
                  .toArray(ManagedObjectReference[]::new))
                          .onSuccess(ignore -> LOGGER.info(
                                "Successfully protected all VMs for protection group '{}'.",
                                ieVmPg.getName()))
                          .onError(error -> {
                             // The message is localized with the group name, then both logged and
                             // added to the import context's error list.
                             String msg = ImpexL10N.localize(
                                   "group.protectVms", ieVmPg.getName());
                             LOGGER.warn(msg, error);
                             ImpexImportSrmContext.get().addError(msg, error);
                          })
                          .thenApply(ignore -> null));
   }

   private VmProtectionGroup.VmProtectionSpec[] convertVmProtectionSpec(
         List<IeVmProtectionGroupProperties> properties) {
      // A null list yields null, which protectVms treats as empty through ArrayUtils.isEmpty.
      if (properties == null) {
         return null;
      }

      // Example: 3 properties, 2 marked protected, 1 of those with a VM id missing from the
      // inventory gives 1 spec; the dropped VM is skipped here without any recorded error.
      return properties.stream()
            .filter(IeVmProtectionGroupProperties::isVmProtected)
            .map(this::createVmProtectionSpec)
            .filter(vmProtectionSpec -> vmProtectionSpec.vm != null)
            .toArray(VmProtectionGroup.VmProtectionSpec[]::new);
   }

   private VmProtectionGroup.VmProtectionSpec createVmProtectionSpec(
         IeVmProtectionGroupProperties properties) {
      // createBasicSpec must run first, because the following lines write into the recoverySpec
      // and recoveryLocationSettings objects it allocates.
      VmProtectionGroup.VmProtectionSpec spec = createBasicSpec();
      spec.vm = _inventory.get(properties.getId());
      spec.recoverySpec.placeholderVmLocation = getPlaceholderVmLocation(properties);
      this._rlsConverter.setRecoveryLocationSettings(
            spec.getRecoverySpec().getRecoveryLocationSettings(), properties);

      return spec;
   }

   /**
    * Preallocates the protection settings and the recovery spec with its nested recovery location
    * settings, giving both a changeVersion of empty string, so later steps only fill fields in.
    */
   private VmProtectionGroup.VmProtectionSpec createBasicSpec() {
      VmProtectionGroup.VmProtectionSpec spec = new VmProtectionGroup.VmProtectionSpec();

      spec.protectionSettings = new ProtectedVm.ProtectionSettings();
      spec.protectionSettings.changeVersion = "";

      spec.recoverySpec = new VmProtectionGroup.VmRecoverySpec();
      spec.recoverySpec.recoveryLocationSettings = new ProtectedVm.RecoveryLocationSettings();
      spec.recoverySpec.recoveryLocationSettings.changeVersion = "";

      return spec;
   }

   private VmProtectionGroup.PlaceholderVmLocation getPlaceholderVmLocation(IeVmProtectionGroupProperties
         properties) {
      // Null properties yield a location with folder, host and resource pool all unset.
      VmProtectionGroup.PlaceholderVmLocation location = new VmProtectionGroup.PlaceholderVmLocation();
      if (properties == null) {
         return location;
      }

      // Each placeholder field is resolved independently; a null id leaves that field null without
      // consulting the inventory.
      location.folder = Objects.nonNull(properties.getFolder())
            ? _inventory.get(properties.getFolder()) : null;
      location.hostSystem = Objects.nonNull(properties.getHost())
            ? _inventory.get(properties.getHost()) : null;
      location.resourcePool = Objects.nonNull(properties.getResourceGroup())
            ? _inventory.get(properties.getResourceGroup()) : null;

      return location;
   }
}
