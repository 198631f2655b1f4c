/*
 * Turns vSphere virtual disks, CD-ROMs and floppies into Device records for protection
 * configuration. Each create method fills a fresh builder with the device key, label and backing,
 * and build() returns a promise. It sets the type, label and key at once, then starts two lookups
 * together, the datastore names and the friendly production path. Once both finish it stores the
 * names and lets configure() derive the backing type and the replication and detach flags. The
 * disk builder adds backing-chain datastore collection and RDM handling; the CD-ROM and floppy
 * builders differ only in device type.
 */
package com.vmware.srm.client.groups.vms.actions;

import com.vmware.dr.client.shared.datastores.DatastoreCache;
import com.vmware.dr.client.shared.datastores.DatastoreUtil;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.groups.util.GroupL10N;
import com.vmware.srm.client.groups.vms.actions.data.ConfigureProtectionBackingType;
import com.vmware.srm.client.groups.vms.actions.data.ConfigureProtectionDeviceType;
import com.vmware.srm.client.groups.vms.actions.data.Device;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.vim.vm.device.VirtualCdrom;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vim.vm.device.VirtualFloppy;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DeviceFactory {
   private static final Logger LOGGER = LoggerFactory.getLogger(DeviceFactory.class);

   private final SrmServersView _view;
   private final DatastoreCache _dsCache;

   /**
    * The view is checked up front because datastore-name lookups go through it; the cache is used
    * only for friendly paths of file-backed devices.
    */
   DeviceFactory(SrmServersView view, DatastoreCache dsCache) {
      Validate.notNull(view, "SrmServersView");

      this._view = view;
      this._dsCache = dsCache;
   }

   /**
    * Reads deviceInfo.label directly, so the disk must carry deviceInfo; a new builder is made for
    * every call, so no state is shared between devices.
    */
   Promise<Device> createDisk(VirtualDisk disk) {
      return new DiskDeviceBuilder()
            .setKey(disk.key)
            .setLabel(disk.deviceInfo.label)
            .setBackingInfo(disk.backing)
            .build();
   }

   Promise<Device> createCdrom(VirtualCdrom cdrom) {
      return new CdromDeviceBuilder()
            .setKey(cdrom.key)
            .setLabel(cdrom.deviceInfo.label)
            .setBackingInfo(cdrom.backing)
            .build();
   }

   Promise<Device> createFloppy(VirtualFloppy floppy) {
      return new FloppyDeviceBuilder()
            .setKey(floppy.key)
            .setLabel(floppy.deviceInfo.label)
            .setBackingInfo(floppy.backing)
            .build();
   }

   /**
    * Non-static inner class so each builder reaches the factory's view and cache; its fields are
    * filled by the setters and then read by build().
    */
   private abstract class BaseDeviceBuilder {
      private String _label;
      private int _key;
      /**
       * Package-private so the disk subclass can inspect the concrete backing type.
       */
      VirtualDevice.BackingInfo _backingInfo;

      public Promise<Device> build() {
         final Device device = new Device();
         device.setType(getDeviceType());
         device.setLabel(_label);
         device.setKey(_key);

         // Both promises are created before thenCombine, so the name and friendly-path lookups run
         // concurrently; configure runs only after both resolve, and the friendly path is written
         // by its own promise.
         return getProductionDatastoreNames()
            .thenCombine(setDeviceFriendlyProductionPath(device), (names, unused) -> {
               device.setProductionDatastores(names);

               configure(device);

               return device;
            });
      }

      public BaseDeviceBuilder setLabel(String label) {
         _label = label;
         return this;
      }

      public BaseDeviceBuilder setKey(int key) {
         _key = key;
         return this;
      }

      BaseDeviceBuilder setBackingInfo(VirtualDevice.BackingInfo backingInfo) {
         _backingInfo = backingInfo;
         return this;
      }

      /**
       * The first matching instanceof branch wins. Client and host backings mark the device as not
       * replicated and detached; file backings only record the backing type and file name, leaving
       * replication and detach as they were.
       */
      protected void configure(Device device) {
         if (_backingInfo instanceof VirtualDevice.RemoteDeviceBackingInfo) {
            device.setBacking(ConfigureProtectionBackingType.Client);
            device.setReplicated(false);
            device.setDetached(true);
         } else if (_backingInfo instanceof VirtualDevice.DeviceBackingInfo) {
            device.setBacking(ConfigureProtectionBackingType.Host);
            device.setReplicated(false);
            device.setDetached(true);
         } else if (_backingInfo instanceof VirtualDevice.FileBackingInfo) {
            VirtualDevice.FileBackingInfo backing = (VirtualDevice.FileBackingInfo)_backingInfo;
            device.setBacking(ConfigureProtectionBackingType.File);
            device.setProductionPath(backing.fileName);
         } else {
            // Any other backing leaves the backing type unset and only logs a warning.
            LOGGER.warn("The given BackingInfo instance is of unsupported type : " +
                  _backingInfo.getClass().getName());
         }
      }

      protected abstract ConfigureProtectionDeviceType getDeviceType();

      /**
       * Default collection: only a file backing contributes, and only its own datastore; any other
       * backing yields an empty set.
       */
      protected Set<ManagedObjectReference> getProductionDatastores() {
         Set<ManagedObjectReference> datastores = new HashSet<>();
         if (_backingInfo instanceof VirtualDevice.FileBackingInfo) {
            VirtualDevice.FileBackingInfo backing = (VirtualDevice.FileBackingInfo)_backingInfo;
            if (backing.datastore != null) {
               datastores.add(backing.datastore);
            }
         }
         return datastores;
      }

      private Promise<String[]> getProductionDatastoreNames() {
         Set<ManagedObjectReference> datastores = getProductionDatastores();
         // With no datastores the promise resolves to an empty array and no property request is
         // made.
         if (CollectionUtils.isEmpty(datastores)) {
            return Promises.resolve(new String[0]);
         }

         Promise<PcResult> namesResultPromise = PCUtil.retrieveProperties(_view,
                                                                          datastores, new String[] { "name" });

         // Names follow the set's iteration order, one per datastore; a datastore whose name
         // cannot be read gets a localized placeholder built from its moref value. Example: two
         // datastores, one unreadable, give a two-element array holding one real name and one
         // placeholder.
         return namesResultPromise.thenApply(names -> {
            List<String> result = new LinkedList<>();
            for (ManagedObjectReference moRef : datastores) {
               String name;
               try {
                  name = names.getProperty(moRef, "name");
               } catch (PcResult.PcResultException ex) {
                  name = GroupL10N.localize("nameNotFoundFormat", moRef.getValue());
                  LOGGER.warn("Cannot find the name of datastore : " + moRef.getValue());
               }
               result.add(name);
            }
            return result.toArray(new String[result.size()]);
         });
      }

      Promise<Void> setDeviceFriendlyProductionPath(Device device) {
         // Non-file backings resolve to null at once and leave the friendly path unset.
         if (!(_backingInfo instanceof VirtualDevice.FileBackingInfo)) {
            // Only file-backed devices have a friendly name
            LOGGER.trace("Device backing info is not FileBackingInfo - no friendly name available.");
            return Promises.resolve(null);
         }

         VirtualDevice.FileBackingInfo fbInfo = (VirtualDevice.FileBackingInfo)_backingInfo;
         // Looks up the friendly name in the datastore cache by the backing's datastore and file
         // name. The device is updated inside the chain, success and failure are logged, and the
         // value is then mapped to null, so build() only waits for completion.
         return DatastoreUtil.getFolderFriendlyNameByPath(_dsCache, fbInfo.getDatastore(), fbInfo.getFileName())
               .thenApply(friendlyName -> {
                  device.setFriendlyProductionPath(friendlyName);
                  return friendlyName;
               })
               .onSuccess(friendlyName -> LOGGER.trace("Got friendly name {} for path {}",
                                                friendlyName, fbInfo.getFileName()))
               .onError(error -> LOGGER.error("Failed to get friendly name for path {}",
                                               fbInfo.getFileName(), error))
               .thenApply(x -> null);
      }
   }

   /**
    * Disk builder: replaces the datastore collection so that every link of a backing chain counts,
    * and marks raw-mapped disks as RDM.
    */
   private class DiskDeviceBuilder extends BaseDeviceBuilder {
      @Override
      protected ConfigureProtectionDeviceType getDeviceType() {
         return ConfigureProtectionDeviceType.HardDrive;
      }

      @Override
      protected Set<ManagedObjectReference> getProductionDatastores() {
         // Does not call super, so a disk backing outside the six listed types yields an empty
         // set. Each type is handled separately because each declares its own parent field of its
         // own type, and the walk follows parent links until null. Example: a chain whose three
         // links sit on datastores A, A and B gives the set {A, B}.
         Set<ManagedObjectReference> datastores = new HashSet<>();

         if (_backingInfo instanceof VirtualDisk.FlatVer1BackingInfo) {
            VirtualDisk.FlatVer1BackingInfo backing = (VirtualDisk.FlatVer1BackingInfo)_backingInfo;
            do {
               datastores.add(backing.datastore);
               backing = backing.parent;
            } while (backing != null);
         } else if (_backingInfo instanceof VirtualDisk.FlatVer2BackingInfo) {
            VirtualDisk.FlatVer2BackingInfo backing = (VirtualDisk.FlatVer2BackingInfo)_backingInfo;
            do {
               datastores.add(backing.datastore);
               backing = backing.parent;
            } while (backing != null);
         } else if (_backingInfo instanceof VirtualDisk.RawDiskMappingVer1BackingInfo) {
            VirtualDisk.RawDiskMappingVer1BackingInfo backing = (VirtualDisk.RawDiskMappingVer1BackingInfo)_backingInfo;
            do {
               datastores.add(backing.datastore);
               backing = backing.parent;
            } while (backing != null);
         } else if (_backingInfo instanceof VirtualDisk.SeSparseBackingInfo) {
            VirtualDisk.SeSparseBackingInfo backing = (VirtualDisk.SeSparseBackingInfo)_backingInfo;
            do {
               datastores.add(backing.datastore);
               backing = backing.parent;
            } while (backing != null);
         } else if (_backingInfo instanceof VirtualDisk.SparseVer1BackingInfo) {
            VirtualDisk.SparseVer1BackingInfo backing = (VirtualDisk.SparseVer1BackingInfo)_backingInfo;
            do {
               datastores.add(backing.datastore);
               backing = backing.parent;
            } while (backing != null);
         } else if (_backingInfo instanceof VirtualDisk.SparseVer2BackingInfo) {
            VirtualDisk.SparseVer2BackingInfo backing = (VirtualDisk.SparseVer2BackingInfo)_backingInfo;
            do {
               datastores.add(backing.datastore);
               backing = backing.parent;
            } while (backing != null);
         }

         // Remove null for backings without a datastore
         datastores.remove(null);

         return datastores;
      }

      @Override
      protected void configure(Device device) {
         // The RDM check comes after super so that Rdm replaces whatever backing type super set,
         // while any path super recorded is kept.
         super.configure(device);

         if (_backingInfo instanceof VirtualDisk.RawDiskMappingVer1BackingInfo) {
            device.setBacking(ConfigureProtectionBackingType.Rdm);
         }
      }
   }

   /**
    * Uses the base datastore collection and configure logic; only the reported device type
    * differs.
    */
   private class CdromDeviceBuilder extends BaseDeviceBuilder {
      @Override
      protected ConfigureProtectionDeviceType getDeviceType() {
         return ConfigureProtectionDeviceType.OpticalDrive;
      }
   }

   /**
    * Same as the CD-ROM builder, but reports the floppy drive type.
    */
   private class FloppyDeviceBuilder extends BaseDeviceBuilder {
      @Override
      protected ConfigureProtectionDeviceType getDeviceType() {
         return ConfigureProtectionDeviceType.FloppyDrive;
      }
   }
}
