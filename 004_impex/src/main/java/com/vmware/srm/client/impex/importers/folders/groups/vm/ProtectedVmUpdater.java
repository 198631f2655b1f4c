/*
 * Reapplies imported network mappings to VMs that are already protected in a protection group.
 * reconfigureProtectedVmsRls keeps only protected VMs whose imported recovery settings contain
 * network locators. It fetches the instance UUID and recovery location settings of the group's
 * protected VMs in one property-collector query and indexes their moRefs by UUID. reconfigureRls
 * resolves each imported VM to a moRef through the inventory's key lookup and hands the fetched
 * settings to updateRls. updateRls rewrites matching network backings, appends devices absent on
 * the server and submits a reconfigure task that the import context monitors.
 */
package com.vmware.srm.client.impex.importers.folders.groups.vm;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.srm.client.impex.configurables.groups.IeSrmConfigVmProtectionGroup;
import com.vmware.srm.client.impex.configurables.groups.IeVmProtectionGroup;
import com.vmware.srm.client.impex.configurables.groups.IeVmProtectionGroupProperties;
import com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos.IeDeviceInfo;
import com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos.networkBacking.IeNetworkDeviceBackingLocator;
import com.vmware.srm.client.impex.importers.inventory.InventoryExtractor;
import com.vmware.srm.client.impex.tool.ImpexImportSrmContext;
import com.vmware.srm.client.impex.utils.IContextUtil;
import com.vmware.srm.client.impex.utils.ImpexL10N;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.replication.ProtectedVm;
import com.vmware.vim.binding.dr.vimext.DeviceInfo;
import com.vmware.vim.binding.dr.vimext.NetworkDeviceBackingLocator;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.constants.dr.replication.PROTECTED_VM;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reconfigure existing protected VMs recovery network mapping
 */
public class ProtectedVmUpdater {
   private static final Logger LOGGER = LoggerFactory.getLogger(ProtectedVmUpdater.class);

   private final RecoveryLocationSettingsConverter _rlsConverter;
   /**
    * Resolves an imported VM's id to the instance UUID used as key in the UUID-to-moRef map built
    * from the query result.
    */
   private final InventoryExtractor.VmKeysLookup _vmKeysLookup;

   public ProtectedVmUpdater(RecoveryLocationSettingsConverter rlsConverter, InventoryExtractor.InventoryLookup inventory) {
      _rlsConverter = rlsConverter;
      _vmKeysLookup = inventory.getVmKeysLookup();
   }

   public Promise<Void> reconfigureProtectedVmsRls(IeSrmConfigVmProtectionGroup ieVmPg, ManagedObjectReference pgMoRef) {
      Validate.notNull(ieVmPg);
      Validate.notNull(pgMoRef);
      LOGGER.info("Updating network mappings for protected VMs for protection group '{}' with id '{}'.", ieVmPg.getName(),
            ieVmPg.getId());
      List<IeVmProtectionGroupProperties> protectionProperties = ieVmPg.getProtectionProperties();
      // A null or empty list resolves at once without querying the server.
      if (CollectionUtils.isEmpty(protectionProperties)) {
         LOGGER.info("No protection properties for (empty) protection group '{}' with id '{}'.",
               ieVmPg.getName(), ieVmPg.getId());
         return Promises.resolve(null);
      }
      // VMs that are not protected, or have no network locator, keep their settings untouched. The
      // query below still runs if this list ends up empty; reconfigureRls then returns early.
      List<IeVmProtectionGroupProperties> ieVmsToReconfigure = protectionProperties
            .stream().filter(prop -> prop.isVmProtected() && hasNetworkDevices(prop)).collect(Collectors.toList());

      return retrieveProtectedVmProperties(pgMoRef).thenCompose(pcResult -> {
         Map<String, ManagedObjectReference> iUuidToProtectedVmMoRef = new HashMap<>();
         pcResult.getMoRefs().forEach(protectedVmMoRef -> {
            // A UUID that cannot be read is logged and the VM left out of the map, so an imported
            // VM pointing at it is later skipped with a "MoRef not found" warning. If two moRefs
            // report the same UUID, the later one overwrites the earlier.
            String iUuid = pcResult.tryGetProperty(protectedVmMoRef, PROTECTED_VM.VM_INFO_.INSTANCE_UUID,
                  error -> {
                     LOGGER.warn("Unable to get UUID for protected VM '{}'.", protectedVmMoRef, error);
                     return null;
                  });
            if (iUuid != null) {
               iUuidToProtectedVmMoRef.put(iUuid, protectedVmMoRef);
            }
         });
         return reconfigureRls(ieVmPg, ieVmsToReconfigure, pcResult, iUuidToProtectedVmMoRef);
      });
   }

   private Promise<PcResult> retrieveProtectedVmProperties(ManagedObjectReference pgMoRef) {
      ObjectSpecBuilder builder = new ObjectSpecBuilder(pgMoRef, true);
      // Traverses from the group to its protectedVm property so the result holds the protected VM
      // objects, not the group.
      builder.traverseTo("protectedVm");

      // Only these two properties are fetched; both are read back later through tryGetProperty.
      PropertyCollector.PropertySpec propertySpec = PCUtil.createPropertySpec("DrReplicationProtectedVm", new String[] {
            PROTECTED_VM.VM_INFO_.INSTANCE_UUID, "recoveryLocationSettings"
      });

      PropertyCollector.FilterSpec filterSpec = PCUtil.createFilterSpec(builder.build(), new PropertyCollector.PropertySpec[] {
            propertySpec
      });
      return PCUtil.retrieveProperties(ImpexImportSrmContext.get().getServersDataWrapper().getView(), filterSpec);
   }

   private Promise<Void> reconfigureRls(
         IeVmProtectionGroup ieVmPg, List<IeVmProtectionGroupProperties> ieVmsToReconfigure, PcResult pcResult,
         Map<String, ManagedObjectReference> iUuidToProtectedVmMoRef) {
      if (ieVmsToReconfigure.isEmpty()) {
         LOGGER.warn("Done updating network mappings, no protected VMs for protection group '{}' with id '{}'.", ieVmPg.getName(),
               ieVmPg.getId());
         return Promises.resolve(null);
      }
      // Each protected VM stub below is created from the service chosen by isProtectedSiteLocal.
      SrmService srmService = IContextUtil.getSrmService(ieVmPg.isProtectedSiteLocal());
      // Each VM yields its own promise; collect waits for all of them before the final log line
      // runs.
      return Streams.from(ieVmsToReconfigure)
            .flatMap(ieVmToReconfigure -> {
               String uuid = _vmKeysLookup.get(ieVmToReconfigure.getId());
               // VMs without a known UUID or moRef resolve to null instead of failing, so one bad
               // entry does not stop the others.
               if (uuid == null) {
                  LOGGER.warn("Unable to reconfigure RLS: Protected VM UUID not found for VM with id '{}'.",
                        ieVmToReconfigure.getId());
                  return Promises.resolve(null);
               }
               ManagedObjectReference protectedVmMoRef = iUuidToProtectedVmMoRef.get(uuid);
               if (protectedVmMoRef == null) {
                  LOGGER.warn("Unable to reconfigure RLS: Protected VM MoRef not found for VM with id '{}'.",
                        ieVmToReconfigure.getId());
                  return Promises.resolve(null);
               }

               // The array cannot be null or empty here because hasNetworkDevices already filtered
               // on it; only network-locator entries are kept.
               List<IeDeviceInfo> ieDeviceInfos = Arrays
                     .stream(ieVmToReconfigure.getRecoverySettings().getDeviceInfos())
                     .filter(ieDeviceInfo -> ieDeviceInfo.getLocator() instanceof IeNetworkDeviceBackingLocator)
                     .collect(Collectors.toList());

               ProtectedVm protectedVm = srmService.createStub(protectedVmMoRef);

               // A settings read failure yields null, which updateRls treats as nothing to change.
               ProtectedVm.RecoveryLocationSettings rls = pcResult.tryGetProperty(
                     protectedVmMoRef, "recoveryLocationSettings",
                     error -> {
                        LOGGER.warn("Unable to get RLS for protected VM '{}' with id '{}'.", protectedVmMoRef,
                              ieVmToReconfigure.getId(), error);
                        return null;
                     });
               return updateRls(protectedVm, rls, ieDeviceInfos, ieVmPg);
            })
            .collect().thenApply(unused -> {
               LOGGER.info("Done updating network mappings for protected VMs for protection group '{}' with id '{}'.",
                     ieVmPg.getName(), ieVmPg.getId());
               return null;
            });
   }

   private Promise<Void> updateRls(
         ProtectedVm protectedVm, ProtectedVm.RecoveryLocationSettings rls,
         List<IeDeviceInfo> ieNetworkDeviceInfos, IeVmProtectionGroup ieVmPg) {
      if (Objects.isNull(rls)) {
         LOGGER.debug("RLS is null for ieVmPg '{}' with id '{}'.", ieVmPg.getName(), ieVmPg.getId());
         return Promises.resolve(null);
      }
      // Stays false unless a backing is rewritten or a device is appended; no task is submitted
      // otherwise.
      boolean hasUpdatedRls = false;
      DeviceInfo[] deviceInfos = rls.getProtectedDevice();
      // Copied into a mutable list because unmatched imported devices are appended below; a null
      // array counts as no devices.
      List<DeviceInfo> deviceInfosList = deviceInfos != null
            ? new ArrayList<>(Arrays.asList(deviceInfos))
            : new ArrayList<>();
      ImpexImportSrmContext context = ImpexImportSrmContext.get();
      // Keyed by device key; Collectors.toMap throws IllegalStateException if two imported devices
      // share a key.
      Map<Integer, IeDeviceInfo> keyToIeDeviceInfo = ieNetworkDeviceInfos.stream()
            .collect(Collectors.toMap(IeDeviceInfo::getKey, Function.identity()));
      // Example: server devices with keys 2000 (disk) and 4000 (network), imported keys 4000 and
      // 4001. 2000 is skipped, 4000 is rewritten in place and removed from the map, and 4001 is
      // left to be converted and appended.
      for (DeviceInfo deviceInfo: deviceInfosList) {
         if (!(deviceInfo.getBacking() instanceof NetworkDeviceBackingLocator)) {
            continue;
         }
         IeDeviceInfo ieDeviceInfo = keyToIeDeviceInfo.get(deviceInfo.key);
         // A server network device with no imported counterpart records a localized error in the
         // context, but the loop goes on and other devices are still updated.
         if (ieDeviceInfo == null) {
            LOGGER.debug(
                  "Unable to reconfigure already protected VM's network mapping for protection group '{}' "
                        + "with ID '{}': unable to find ieDeviceInfo - VM was not protected during export.",
                  ieVmPg.getName(), ieVmPg.getId());
            context.addError(
                  ImpexL10N.localize("group.protectedVm.reconfigureNetworkMapping", ieVmPg.getName()));
            continue;
         }
         // Mutates the backing object held in deviceInfosList, so the change reaches rls through
         // setProtectedDevice below.
         _rlsConverter.reconfigureNetworkDeviceBackingLocator(
               ieDeviceInfo.getLocator(), (NetworkDeviceBackingLocator)deviceInfo.getBacking());
         hasUpdatedRls = true;
         // Removal leaves the map holding only imported devices that the server does not have yet.
         keyToIeDeviceInfo.remove(deviceInfo.key);
      }
      if (!keyToIeDeviceInfo.isEmpty()) {
         LOGGER.info("Starting reconfigureRecoveryLocation for not protected devices '{}'",
               keyToIeDeviceInfo.keySet().toString());
         DeviceInfo[] deviceToProtect =
               _rlsConverter.convertDeviceInfos(keyToIeDeviceInfo.values().toArray(new IeDeviceInfo[0]),
                     ieVmPg.getId());
         // If conversion yields nothing, these devices add no change.
         if (ArrayUtils.isNotEmpty(deviceToProtect)) {
            deviceInfosList.addAll(Arrays.asList(deviceToProtect));
            hasUpdatedRls = true;
         }
      }
      if (!hasUpdatedRls) {
         return Promises.resolve(null);
      }
      // The merged list must be set on rls before the reconfigure call sends it.
      rls.setProtectedDevice(deviceInfosList.toArray(new DeviceInfo[0]));
      FuturePromise<ManagedObjectReference> taskMoRefFp = new FuturePromise<>();
      // The task moRef arrives through the FuturePromise rather than as a return value.
      protectedVm.reconfigureRecoveryLocationSettings(rls, taskMoRefFp);

      // Waits on the task through the import context and discards its result to fit the Void
      // promise.
      return taskMoRefFp.thenCompose(context::monitor).thenApply(unused -> null);
   }

   private boolean hasNetworkDevices(IeVmProtectionGroupProperties prop) {
      // Null recovery settings or a null or empty device array count as having no network devices.
      return Objects.nonNull(prop.getRecoverySettings())
            && ArrayUtils.isNotEmpty(prop.getRecoverySettings().getDeviceInfos())
            && Arrays.stream(prop.getRecoverySettings().getDeviceInfos())
            .anyMatch(deviceInfo -> deviceInfo.getLocator() instanceof IeNetworkDeviceBackingLocator);
   }
}
