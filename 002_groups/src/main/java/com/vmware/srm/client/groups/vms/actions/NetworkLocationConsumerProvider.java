/*
 * Supplies the Network consumers that LocationProcessor folds into each per-card Network entry.
 * Each method returns a promise of a Consumer<Network>. The common consumer sets fixed fields and
 * the card's key, and the source consumer fills in the source network's name and NSX flag. The
 * target consumer fills in the target network, taken either from the protected VM's recorded
 * recovery devices or from the inventory-mapping recommendations. Where nothing applies,
 * EMPTY_CONSUMER is returned, so the fold leaves the Network unchanged.
 */
package com.vmware.srm.client.groups.vms.actions;

import com.vmware.dr.client.shared.data.VcLocationType;
import com.vmware.dr.client.shared.utils.NetworkUtil;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.groups.util.GroupL10N;
import com.vmware.srm.client.groups.vms.actions.data.Network;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResultErrorHandlers;
import com.vmware.srm.client.infrastructure.utils.ManagedObjectUtil;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.InventoryMapper;
import com.vmware.vim.binding.dr.vimext.DeviceInfo;
import com.vmware.vim.binding.dr.vimext.NetworkDeviceBackingLocator;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.constants.dr.replication.PROTECTED_VM;

import java.util.function.Consumer;

public class NetworkLocationConsumerProvider {
   /**
    * Marks the entry persistable only when no vmToEdit is given. The index is the 1-based card
    * number from the caller, and the key is the device key, which the target consumer later uses
    * for matching.
    */
   static Promise<Consumer<Network>> getCommonConsumer(ManagedObjectReference vmToEdit,
                                                      VirtualDevice device,
                                                      int networkNumber) {
      return Promises.resolve((Consumer<Network>) network -> {
         network.setType(VcLocationType.network);
         network.setEditable(true);
         network.setPersistable(vmToEdit == null);
         network.setIndex(networkNumber);
         network.setKey(device.key);
      });
   }

   static Promise<Consumer<Network>> getSourceNetworkConsumer(SrmServersView view,
                                                              ManagedObjectReference sourceVm,
                                                              ManagedObjectReference sourceNetwork) {
      // Without a source VM, no source fields are set on the Network.
      if (sourceVm == null) {
         return Promises.resolve(EMPTY_CONSUMER);
      }

      MoRefData source = sourceNetwork == null ? null : new MoRefData(sourceNetwork);

      // A network that could not be resolved is shown with the localized not-found text instead of
      // a server name.
      Promise<String> sourceNamePromise = source == null ?
                                          Promises.resolve(GroupL10N.localize(SOURCE_NOT_FOUND_KEY)) :
                                          ManagedObjectUtil.getName(view, source);
      Promise<Boolean> isPortGroupNsxBacked = NetworkUtil.isNsxBacked(source, view);

      // The consumer is built only after both the name and the NSX flag have resolved, so applying
      // it later only copies plain values.
      return sourceNamePromise.thenCombine(isPortGroupNsxBacked, (sourceName, isNsxBacked) -> networkLocation -> {
         networkLocation.setSource(source);
         networkLocation.setSourceName(sourceName);
         networkLocation.setSourceNetworkNsxBacked(isNsxBacked);
      });
   }

   /**
    * Chooses a target in one of two ways. When vmToEdit is given, the target comes from the
    * protected VM's recorded devices. Otherwise, it comes from the recommendation whose primary
    * network matches sourceNetwork.
    */
   static Promise<Consumer<Network>> getTargetNetworkConsumer(SrmServersView view,
                                                              ManagedObjectReference vmToEdit,
                                                              InventoryMapper.MappingRecommendation inventoryMappingRecommendations,
                                                              VirtualDevice device,
                                                              ManagedObjectReference sourceNetwork) {
      if (vmToEdit != null) {
         Promise<DeviceInfo[]> replicatedDevicesPromise =
               PCUtil.tryRetrieveProperty(view, vmToEdit, PROTECTED_VM.RECOVERY_LOCATION_DETAILS_.PROTECTED_DEVICE,
                     PcResultErrorHandlers.checkNoPermissionError());
         return replicatedDevicesPromise.thenCompose(replicatedDevices -> {
            if (replicatedDevices == null) {
               return Promises.resolve(EMPTY_CONSUMER);
            }
            for (DeviceInfo replicatedDevice : replicatedDevices) {
               // Matches the recorded device to this card by device key; the first matching entry
               // decides the result.
               if (replicatedDevice.key != device.key) {
                  continue;
               }
               NetworkDeviceBackingLocator locator = (NetworkDeviceBackingLocator) replicatedDevice.backing;
               // Defaults apply when the recorded locator has no network: an empty name and not
               // NSX-backed.
               Promise<String> targetNetworkNamePromise = Promises.resolve("");
               Promise<Boolean> isPortGroupNsxBacked = Promises.resolve(false);
               if (locator.network != null) {
                  targetNetworkNamePromise = ManagedObjectUtil.getName(view, locator.network);

                  // The NSX check is made only for distributed port groups; other network types
                  // keep false.
                  if ("DistributedVirtualPortgroup".equals(locator.network.getType())) {
                     isPortGroupNsxBacked = NetworkUtil.isNsxBacked(locator.network, view);
                  }
               }
               return targetNetworkNamePromise.thenCombine(isPortGroupNsxBacked, (name, isNsxBacked) -> network -> {
                  network.setTarget(locator.network == null ? null : new MoRefData(locator.network));
                  network.setTargetName(name);
                  network.setTargetNetworkNsxBacked(isNsxBacked);
                  // An entry read from an already protected VM is always marked non-persistable.
                  network.setPersistable(false);
               });
            }
            return Promises.resolve(EMPTY_CONSUMER);
         });
      } else {
         if (inventoryMappingRecommendations != null && inventoryMappingRecommendations.networkRecommendations != null) {
            for (InventoryMapper.NetworkRecommendation recommendation : inventoryMappingRecommendations.networkRecommendations) {
               // Compares only the managed object values of primaryNetwork and sourceNetwork. A
               // null sourceNetwork never matches, so EMPTY_CONSUMER is returned.
               if (sourceNetwork != null && recommendation.primaryNetwork.getValue().equals(sourceNetwork.getValue())) {
                  Promise<String> targetNetworkNamePromise = Promises.resolve("");
                  Promise<Boolean> isPortGroupNsxBacked = Promises.resolve(false);
                  if (recommendation.secondaryNetwork != null) {
                     targetNetworkNamePromise = ManagedObjectUtil.getName(view, recommendation.secondaryNetwork);

                     if ("DistributedVirtualPortgroup".equals(recommendation.secondaryNetwork.getType())) {
                        isPortGroupNsxBacked = NetworkUtil.isNsxBacked(recommendation.secondaryNetwork, view);
                     }
                  }
                  return targetNetworkNamePromise.thenCombine(isPortGroupNsxBacked, (name, isNsxBacked) -> network -> {
                     network.setTarget(
                           recommendation.secondaryNetwork == null ? null : new MoRefData(recommendation.secondaryNetwork));
                     network.setTargetName(name);
                     network.setTargetNetworkNsxBacked(isNsxBacked);
                     // Keeps the persistable value the Network already holds when applied, but
                     // clears it when a secondary network was recommended. For example, true with
                     // a secondary network gives false, and true without one stays true.
                     network.setPersistable(network.isPersistable() && recommendation.secondaryNetwork == null);
                     // The entry is flagged as mapped whenever a recommendation matched, even if
                     // it named no secondary network.
                     network.setMappedTarget(true);
                  });
               }
            }
         }
         return Promises.resolve(EMPTY_CONSUMER);
      }
   }

   private static final String SOURCE_NOT_FOUND_KEY = "vm.configureProtection.notFound";
   /**
    * A no-op consumer, so an entry that has no matching data passes through the fold unchanged.
    */
   private static final Consumer<Network> EMPTY_CONSUMER = _data -> {
   };
}
