/*
 * Builds the device list shown for a virtual machine in protection settings, and turns edited
 * settings back into device arguments for protection. getDevices reads the production VM's disks,
 * CD-ROMs and floppies, the protected VM's replicated and excluded devices, and the group's mirror
 * options in parallel. fillDeviceInfo then marks each device as detached, replicated or needing a
 * recovery path. In the other direction, processProtectedDevices and processExcludedDevices read
 * the Device flags back into DeviceInfo locators and excluded keys. Recovery paths move between
 * the text form "[datastore] dir/file" and FileDeviceBackingLocator through
 * makeFileDeviceBackingLocator and getDatastorePath.
 */
package com.vmware.srm.client.groups.vms.actions;

import com.vmware.dr.client.shared.datastores.DatastoreCache;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.srm.client.groups.util.GroupL10N;
import com.vmware.srm.client.groups.util.ReplicationUtil;
import com.vmware.srm.client.groups.vms.actions.data.ConfigureProtectionBackingType;
import com.vmware.srm.client.groups.vms.actions.data.ConfigureProtectionDeviceType;
import com.vmware.srm.client.groups.vms.actions.data.Device;
import com.vmware.srm.client.groups.vms.actions.data.ProtectionSettings;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.infrastructure.tasks.TaskUtil;
import com.vmware.srm.client.infrastructure.utils.DatastorePathUtil;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.replication.VmProtectionGroup;
import com.vmware.vim.binding.dr.vimext.DatastoreLocator;
import com.vmware.vim.binding.dr.vimext.DeviceBackingLocator;
import com.vmware.vim.binding.dr.vimext.DeviceInfo;
import com.vmware.vim.binding.dr.vimext.DirectoryLocator;
import com.vmware.vim.binding.dr.vimext.ExistingDatastoreLocator;
import com.vmware.vim.binding.dr.vimext.FileDeviceBackingLocator;
import com.vmware.vim.binding.dr.vimext.VmFileLocator;
import com.vmware.vim.binding.vim.vm.device.VirtualCdrom;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vim.vm.device.VirtualFloppy;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.constants.dr.replication.PROTECTED_VM;
import com.vmware.vim.constants.vim.VIRTUAL_MACHINE;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DeviceProcessor {

   /**
    * Datastore name in brackets, then the directory and file name joined by a slash;
    * formatDatastorePath fills it.
    */
   private static final String DATASTORE_PATH_FORMAT = "[%s] %s/%s";
   /**
    * Request handler dispatched through the request context to list the datastores reachable from
    * the chosen recovery resource pool or host.
    */
   private static final String SEARCHABLE_DATASTORES_HANDLER =
         "getSearchableDatastores";

   private static final Logger LOGGER =
         LoggerFactory.getLogger(DeviceProcessor.class);

   /**
    * All three lookups start at once and are joined with Promises.all, and devices are built and
    * annotated only after they finish. The result array holds one Device per disk, CD-ROM or
    * floppy of the production VM and nothing for any other hardware.
    */
   public static Promise<Device[]> getDevices(SrmServersView view,
         DatastoreCache dsCache, ManagedObjectReference group,
         ManagedObjectReference productionVm,
         ManagedObjectReference protectedVm) {

      // Without a protected VM nothing is replicated or excluded yet, so a resolved null is used
      // and the empty defaults below stay in place.
      Promise<PcResult> protectedVmPropertiesPromise =
            protectedVm == null
                  ? Promises.resolve(null)
                  : PCUtil.retrieveProperties(
                        view, protectedVm,
                        new String[] {
                              PROTECTED_VM.RECOVERY_LOCATION_DETAILS_.PROTECTED_DEVICE,
                              PROTECTED_VM.RECOVERY_LOCATION_SETTINGS_.EXCLUDED_DEVICE_KEY });

      Promise<VmProtectionGroup.VmMirrorOption> vmMirrorOptionPromise =
            queryVmMirrorOption(view, group, productionVm);

      Promise<VirtualDevice[]> virtualDevicesPromise =
            PCUtil.retrieveProperty(view, productionVm,
                  VIRTUAL_MACHINE.CONFIG_.HARDWARE_.DEVICE);

      return Promises.all(protectedVmPropertiesPromise, vmMirrorOptionPromise,
            virtualDevicesPromise)
            .thenCompose(resultAccessor -> {
               PcResult protectedVmPcResult =
                     resultAccessor.getResult(protectedVmPropertiesPromise);
               VirtualDevice[] virtualDevices =
                     resultAccessor.getResult(virtualDevicesPromise);
               VmProtectionGroup.VmMirrorOption vmMirrorOption =
                     resultAccessor.getResult(vmMirrorOptionPromise);

               // Empty defaults let the loops in fillDeviceInfo run zero times when no protected
               // VM exists.
               DeviceInfo[] replicatedDevices = new DeviceInfo[0];
               int[] excludedDeviceKeys = new int[0];

               if (protectedVmPcResult != null) {
                  replicatedDevices =
                        (DeviceInfo[])protectedVmPcResult.getProperty(protectedVm,
                              PROTECTED_VM.RECOVERY_LOCATION_DETAILS_.PROTECTED_DEVICE);

                  excludedDeviceKeys =
                        (int[])protectedVmPcResult.getProperty(protectedVm,
                              PROTECTED_VM.RECOVERY_LOCATION_SETTINGS_.EXCLUDED_DEVICE_KEY);
               }
               // The excluded-keys property can be absent even for a protected VM, and
               // fillDeviceInfo iterates it without a null check; a null replicated list is
               // checked there instead.
               if (excludedDeviceKeys == null) {
                  excludedDeviceKeys = new int[0];
               }

               // One factory builds every device of this VM.
               DeviceFactory factory =
                     new DeviceFactory(view, dsCache);

               Stream<Device> deviceStream = Streams.empty();
               for (VirtualDevice virtualDevice : virtualDevices) {
                  Promise<Device> device;
                  if (virtualDevice instanceof VirtualDisk) {
                     device =
                           factory.createDisk((VirtualDisk)virtualDevice);
                  } else if (virtualDevice instanceof VirtualCdrom) {
                     device =
                           factory.createCdrom((VirtualCdrom)virtualDevice);
                  } else if (virtualDevice instanceof VirtualFloppy) {
                     device =
                           factory.createFloppy((VirtualFloppy)virtualDevice);
                  } else {
                     // Any other device type is left out of the list.
                     continue;
                  }

                  deviceStream = deviceStream.merge(device);
               }

               // Effectively final copies are needed because the lambda below cannot capture the
               // reassigned locals.
               DeviceInfo[] replicatedDevicesToPass = replicatedDevices;
               int[] excludedDeviceKeysToPass = excludedDeviceKeys;
               // Each device is annotated asynchronously, since some need a datastore name lookup,
               // and the results are gathered into one list.
               return deviceStream
                     .flatMap(device -> fillDeviceInfo(view, vmMirrorOption,
                           replicatedDevicesToPass, excludedDeviceKeysToPass,
                           device))
                     .<List<Device>>collect();
            })
            .thenApply(devices -> devices.toArray(new Device[devices.size()]));
   }

   /**
    * Applies the excluded keys, the replicated devices and the mirror options to one device, in
    * that order, and later steps override earlier ones. Example: key 2000 listed as replicated but
    * with a mirror default of false ends up not replicated; if it is also attached and its
    * replicated backing is file based, its recovery path is rebuilt from that backing.
    */
   private static Promise<Device> fillDeviceInfo(SrmServersView view,
         VmProtectionGroup.VmMirrorOption vmMirrorOption,
         DeviceInfo[] replicatedDevicesToPass,
         int[] excludedDeviceKeysToPass, Device device) {

      DeviceBackingLocator deviceBackingLocator = null;

      // A key found in the excluded list marks the device detached; a duplicate key only sets the
      // flag again.
      for (int excludedDeviceKey : excludedDeviceKeysToPass) {
         if (device.getKey() == excludedDeviceKey) {
            device.setDetached(true);
         }
      }

      // A matching replicated entry marks the device replicated and keeps its backing; if several
      // entries share the key, the last one's backing wins.
      if (replicatedDevicesToPass != null) {
         for (DeviceInfo replicatedDevice : replicatedDevicesToPass) {
            if (device.getKey() == replicatedDevice.key) {
               device.setReplicated(true);
               deviceBackingLocator = replicatedDevice.backing;
            }
         }
      }

      // Mirror options are consulted only when the group returned some; otherwise the flags from
      // the protected VM stand as set.
      if (vmMirrorOption != null
            && !ArrayUtils.isEmpty(vmMirrorOption.mirrorDevices)) {
         boolean needToSetRecoveryPath = false;
         for (VmProtectionGroup.VmMirrorOption.MirrorDeviceOption mirroredDevice : vmMirrorOption.mirrorDevices) {
            if (device.getKey() == mirroredDevice.key) {
               // The mirror option's default value overrides the replicated flag set above.
               device.setReplicated(mirroredDevice.option.defaultValue);
               // A recovery path is needed only for an attached, non-replicated device whose
               // earlier replicated backing is file based, and that instanceof test is what makes
               // the cast below hold.
               if (!device.isReplicated() && !device.isDetached()
                     && deviceBackingLocator instanceof FileDeviceBackingLocator) {
                  needToSetRecoveryPath = true;
               }
            }
         }
         if (!needToSetRecoveryPath) {
            return Promises.resolve(device);
         }

         // The text path is resolved from the stored backing and written to the device before the
         // device is returned.
         return getDatastorePath((FileDeviceBackingLocator)deviceBackingLocator,
               view)
                     .thenApply(path -> {
                        device.setRecoveryPath(path);
                        return device;
                     });
      }
      return Promises.resolve(device);
   }

   /**
    * Produces backing locators for the devices that are neither detached nor replicated, which are
    * the ones that need an explicit recovery placement.
    */
   static Promise<List<DeviceInfo>> processProtectedDevices(
         ProtectionSettings settings, SrmRequestContext context) {

      // The first such device is enough to require the remote lookups below.
      boolean needsToRetrieveDatastores = false;
      for (Device device : settings.getDevices()) {

         if (!device.isDetached() && !device.isReplicated()) {
            needsToRetrieveDatastores = true;
            break;
         }
      }

      // With no such device, both the advanced-setting read and the datastore query are skipped.
      if (!needsToRetrieveDatastores) {
         return Promises.resolve(new ArrayList<DeviceInfo>());
      } else {
         Promise<Boolean> autoDetachPromise =
               ReplicationUtil.getAutoDetachAdvancedSetting(
                     (SrmServersView)context.view(),
                     settings.getProtectionGroup().getServerGuid());
         Promise<PcResult> recoveryDatastoresPromise =
               getRecoverySiteDatastores(settings, context);

         // The auto-detach setting and the recovery-site datastore names are fetched in parallel
         // and combined once both resolve.
         return autoDetachPromise.thenCombine(recoveryDatastoresPromise,
               (autoDetach, pcResult) -> {
                  List<DeviceInfo> devices = new ArrayList<>();
                  for (Device device : settings.getDevices()) {

                     if (!device.isDetached() && !device.isReplicated()) {

                        // If auto-detach is enabled, a device is added only if
                        // it has an explicit recovery path set or its type is not
                        // FloppyDrive or OpticalDrive.
                        //
                        // This forces an auto-detach on such devices.
                        if (!autoDetach
                              || device.getRecoveryPath() != null
                              || (!device.getType().equals(
                                    ConfigureProtectionDeviceType.FloppyDrive)
                                    && !device.getType().equals(
                                          ConfigureProtectionDeviceType.OpticalDrive))) {

                           // The locator's datastore is matched by name against the recovery-site
                           // datastores; a null recovery path yields a locator with only an empty
                           // file location.
                           devices.add(new DeviceInfo(device.getKey(),
                                 makeFileDeviceBackingLocator(
                                       device.getRecoveryPath(), pcResult)));
                        }
                     }
                  }
                  return devices;
               });
      }
   }

   /**
    * Returns the keys of detached devices, leaving out host- and client-backed ones. The first
    * pass counts them to size the array, and the second fills it from the end with a
    * pre-decrement, so the keys come out in reverse order. Example: detached datastore-backed keys
    * 2000 then 3000 give [3000, 2000].
    */
   static int[] processExcludedDevices(ProtectionSettings settings) {

      int detached = 0;
      for (Device device : settings.getDevices()) {
         // Host and client backed devices are not reported as excluded
         if (device.isDetached()
               && !device.getBacking().equals(
                     ConfigureProtectionBackingType.Host)
               && !device.getBacking().equals(
                     ConfigureProtectionBackingType.Client)) {
            detached++;
         }
      }

      int[] excludedDevices = new int[detached];
      for (Device device : settings.getDevices()) {
         // This test must match the counting test above exactly, or the pre-decrement runs below
         // index 0 or leaves unfilled zero slots.
         if (device.isDetached()
               && !device.getBacking().equals(
                     ConfigureProtectionBackingType.Host)
               && !device.getBacking().equals(
                     ConfigureProtectionBackingType.Client)) {
            excludedDevices[--detached] = device.getKey();
         }
      }

      return excludedDevices;
   }

   /**
    * The chosen resource pool takes precedence over the chosen host as the place to search for
    * datastores. With neither one, the promise is rejected instead of dispatching a request.
    */
   private static Promise<PcResult> getRecoverySiteDatastores(
         ProtectionSettings settings, SrmRequestContext context) {

      MoRefData moref = null;
      if (settings.getResourcePool() != null) {
         moref = settings.getResourcePool()
               .getTarget();
      } else if (settings.getHost() != null) {
         moref = settings.getHost()
               .getTarget();
      }
      if (moref == null) {
         return Promises
               .reject(new IllegalArgumentException("settings"));
      }
      // The handler returns datastore references, which are deduplicated into a set and queried
      // only for their names, the one property findDatastoreByName reads.
      Promise<DrDataList<MoRefData>> searchableDatastoresPromise =
            context.dispatch(SEARCHABLE_DATASTORES_HANDLER, moref);

      return searchableDatastoresPromise
            .thenCompose(datastores -> PCUtil.retrieveProperties(
                  context.view(),
                  new HashSet<>(datastores), new String[] { "name" }));
   }

   /**
    * Asks the SRM service that owns the group for the mirror options of this one VM. The call runs
    * as a task, and its result array therefore holds a single entry, which is read at index 0.
    */
   private static Promise<VmProtectionGroup.VmMirrorOption> queryVmMirrorOption(
         SrmServersView view, ManagedObjectReference group,
         ManagedObjectReference productionVm) {

      Promise<SrmService> srmServicePromise =
            TopologyUtil.getSrmService(view, group, false);

      return srmServicePromise.thenCompose(service -> {
         VmProtectionGroup protectionGroup =
               (VmProtectionGroup)service.createStub(group);

         // The stub call reports the started task through this future, and waitForTaskToFinish
         // then waits for that task's result.
         FuturePromise<ManagedObjectReference> future = new FuturePromise<>();
         protectionGroup.queryVmMirrorOptions(
               new ManagedObjectReference[] { productionVm }, future);

         return future
               .thenCompose(task -> TaskUtil.waitForTaskToFinish(service, task))
               .thenApply(result -> ((VmProtectionGroup.VmMirrorOptionResult[])result)[0].value);
      });
   }

   /**
    * Does the inverse of getDatastorePath, splitting the "[datastore] dir/file" text into file
    * name, directory and datastore name. The locator always gets a file location, even when
    * recoveryPath is null.
    */
   private static FileDeviceBackingLocator makeFileDeviceBackingLocator(
         String recoveryPath, PcResult recoverySiteDatastoresPcResult) {

      FileDeviceBackingLocator locator =
            new FileDeviceBackingLocator();

      locator.location = new VmFileLocator();

      if (recoveryPath != null) {
         locator.location.fileName =
               DatastorePathUtil.getFilename(recoveryPath);

         locator.location.directory = new DirectoryLocator();
         locator.location.directory.path =
               DatastorePathUtil.getDirectory(recoveryPath);

         ManagedObjectReference datastore =
               findDatastoreByName(
                     DatastorePathUtil.getDatastore(recoveryPath),
                     recoverySiteDatastoresPcResult);
         // An unknown datastore name leaves the datastore unset rather than failing the whole
         // request.
         if (null != datastore) {
            locator.location.directory.datastore =
                  makeExistingDatastoreLocator(datastore);
         } else {
            locator.location.directory.datastore = null;
         }
      }

      return locator;
   }

   /**
    * A linear search that returns the first datastore whose name equals the given one, or null
    * when none matches.
    */
   private static ManagedObjectReference findDatastoreByName(String datastore,
         PcResult pcResult) {

      for (ManagedObjectReference moRef : pcResult.getMoRefs()) {
         String name = (String)pcResult.getProperty(moRef, "name");
         if (name.equals(datastore)) {
            return moRef;
         }
      }
      return null;
   }

   private static DatastoreLocator makeExistingDatastoreLocator(
         ManagedObjectReference datastore) {

      ExistingDatastoreLocator result = new ExistingDatastoreLocator();
      result.datastore = datastore;
      return result;
   }

   /**
    * Turns a file backing into display text; for the cast below, the directory's datastore locator
    * must be null or an ExistingDatastoreLocator.
    */
   private static Promise<String> getDatastorePath(
         FileDeviceBackingLocator locator, SrmServersView view) {

      VmFileLocator vmLocator = locator.getLocation();
      ExistingDatastoreLocator dsLocator =
            (ExistingDatastoreLocator)vmLocator.directory.datastore;

      if (dsLocator != null) {
         // materialize turns a failed name lookup into a result, so the device still gets a path,
         // with a localized not-found text as its datastore name.
         return PCUtil
               .retrieveProperty(view, dsLocator.datastore, "name")
               .materialize()
               .thenApply(dsNamePr -> {
                  if (dsNamePr.isSuccessful()) {
                     return formatDatastorePath((String)dsNamePr.getResult(),
                           vmLocator);
                  }
                  LOGGER.error(
                        "Unable to get datastore name for datastore '{}'.",
                        dsLocator.datastore, dsNamePr.getError());
                  return formatDatastorePath(
                        GroupL10N.localize("vm.datastoreName.notFound"),
                        vmLocator);
               });
      }

      // Without a datastore locator, the path is formatted with no datastore name.
      return Promises.resolve(formatDatastorePath("", vmLocator));
   }

   /**
    * Strips one leading slash from the directory when a datastore name is present. Example: name
    * "ds1", directory "/vms" and file "disk.vmdk" give "[ds1] vms/disk.vmdk"; without a name the
    * slash stays.
    */
   private static String formatDatastorePath(String dsName,
         VmFileLocator vmLocator) {
      String path = vmLocator.directory.path;
      if (path.startsWith("/") && StringUtils.isNotEmpty(dsName)) {
         path = path.substring(1);
      }
      return String.format(DATASTORE_PATH_FORMAT, dsName, path,
            vmLocator.fileName);
   }
}
