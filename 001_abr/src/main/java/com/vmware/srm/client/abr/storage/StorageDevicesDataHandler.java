/*
 * Answers a request for one replicated array pair by reading its devices, discovery status and
 * running tasks from the local server, the peer pair's devices, datastores and RDMs, and the
 * protection groups that reference the pair, then turning each local device into a
 * StorageDeviceData row. handle drives the flow: the local read must finish first because it
 * yields the peer reference, then the peer read and the protection-group read run together and
 * meet in buildStorageDevicesData. That method matches each local device to its peer, resolves
 * datastore and VM names in one more read, and picks an error and a protection group per device.
 * The discovery status and task keys also fill the response's in-progress flag and error list.
 */
package com.vmware.srm.client.abr.storage;

import com.vmware.dr.client.shared.storageDevices.data.StorageDeviceData;
import com.vmware.dr.client.shared.storageDevices.data.StorageDeviceReplicationState;
import com.vmware.dr.client.shared.storageDevices.data.StorageDevicesResponseData;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.abr.utils.AbrL10N;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.impl.vmomi.ClientUtils;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.dr.storage.ReplicatedArrayPair;
import com.vmware.vim.binding.dr.storage.ReplicatedDatastore;
import com.vmware.vim.binding.dr.storage.ReplicatedRdm;
import com.vmware.vim.binding.dr.storage.StorageDevice;
import com.vmware.vim.binding.dr.storage.StorageDevicePartition;
import com.vmware.vim.binding.dr.storage.StorageDeviceRole;
import com.vmware.vim.binding.dr.storage.fault.DeviceGroupMatchingFault;
import com.vmware.vim.binding.dr.storage.fault.DeviceMatchingFault;
import com.vmware.vim.binding.dr.storageProvider.GroupProtectionDetails;
import com.vmware.vim.binding.dr.storageProvider.GroupRecoveryDetails;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.constants.dr.SERVICE_INSTANCE;
import com.vmware.vim.constants.dr.replication.VM_PROTECTION_GROUP;
import com.vmware.vim.constants.vim.TASK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects the storage devices of a replicated array pair together with their peer devices,
 * replicated datastores, RDMs and protection groups.
 */
@DrInputType(MoRefData.class)
public class StorageDevicesDataHandler implements SrmRequestHandler {

   private static final Logger LOGGER = LoggerFactory
         .getLogger(StorageDevicesDataHandler.class);

   /**
    * Task info keys of the two discovery operations; a running task carrying either key makes
    * isDiscoverDevicesInProgress report true.
    */
   private static final String DISCOVER_DEVICES_TASK_KEY = "dr.storage.ReplicatedArrayPair.discoverDevices";
   private static final String DISCOVER_LOCAL_DEVICES_TASK_KEY = "dr.storage.ReplicatedArrayPair.discoverLocalDevices";

   /**
    * Per-group summary built by createProtectionGroupDetails. sourceIds holds device ids on the
    * protected side, taken from whichever provider details (local first, then peer) are protection
    * details, and isProtectedSiteLocal records which side that was. When neither side has
    * protection details, sourceIds stays null and findProtectionGroup never matches the group.
    */
   private static class ProtectionGroupDetails {
      public MoRefData moRef;
      public String name;
      public Set<String> sourceIds;
      public boolean isProtectedSiteLocal;
   }

   /**
    * taskInProgress is both read here and traversed in handle, so the info keys of the referenced
    * tasks arrive in the same result as the pair's own properties.
    */
   private static final String[] ARRAY_PAIR_PROPERTIES = new String[] {
         "device", "deviceDiscoveryStatus", "owner",
         "peer", "replicatedDatastore", "replicatedRdm", "taskInProgress" };

   /**
    * The peer pair is read only for what matching and naming need: its devices, datastores and
    * RDMs.
    */
   private static final String[] PEER_ARRAY_PAIR_PROPERTIES = new String[] {
         "device", "replicatedDatastore", "replicatedRdm" };

   /**
    * The name is shown to the user; the two provider details decide both whether a group belongs
    * to this pair and which device ids it protects.
    */
   private static final String[] PROTECTION_GROUP_PROPERTIES = new String[] {
         VM_PROTECTION_GROUP.SETTINGS_.NAME,
         "providerDetails",
         VM_PROTECTION_GROUP.PEER_.PROVIDER_DETAILS
   };

   /**
    * Chains three property reads into one StorageDevicesResponseData. The local read comes first
    * because it supplies the peer pair reference; the protection-group read is started before the
    * peer read so the two overlap, and thenCombineCompose waits for both before the device rows
    * are built.
    */
   @Override
   public Promise<StorageDevicesResponseData> handle(
         DrData input,
         SrmRequestContext context) {

      MoRefData arrayPairRef = (MoRefData) input;
      SrmServersView view = (SrmServersView) context.view();

      // Traversing to taskInProgress makes the filter also return the Task objects, whose info
      // keys are needed by isDiscoverDevicesInProgress without a second round trip.
      ObjectSpecBuilder builder = new ObjectSpecBuilder(arrayPairRef);
      builder.traverseTo("taskInProgress");

      PropertyCollector.PropertySpec arrayPairPropertySpec = PCUtil.createPropertySpec(
            "DrStorageReplicatedArrayPair",
            ARRAY_PAIR_PROPERTIES);

      PropertyCollector.PropertySpec taskPropertySpec = PCUtil.createPropertySpec(
            "Task",
            new String[] { TASK.INFO_.KEY });

      PropertyCollector.FilterSpec filterSpec = PCUtil.createFilterSpec(builder.build(),
            new PropertyCollector.PropertySpec[] { arrayPairPropertySpec, taskPropertySpec });

      return PCUtil.retrieveProperties(view, new PropertyCollector.FilterSpec[] { filterSpec })
            .thenCompose(localPcResult -> {
               // getProperty rather than tryGetProperty: the peer reference is required for
               // everything that follows.
               ReplicatedArrayPair.Peer peer = localPcResult.getProperty(
                     arrayPairRef,
                     "peer");

               // Started here, before the peer read, so both requests run in parallel.
               Promise<List<ProtectionGroupDetails>> pgDataPromise = retrievePgData(view, arrayPairRef);

               return PCUtil.retrieveProperties(view, peer.getArrayPair(),
                     PEER_ARRAY_PAIR_PROPERTIES)
                     .thenCombineCompose(pgDataPromise,
                           (remotePcResult, pgData) -> buildStorageDevicesData(view,
                                 arrayPairRef,
                                 peer.arrayPair,
                                 localPcResult,
                                 remotePcResult,
                                 pgData))
                     .thenApply(storageDevicesData -> {
                        StorageDevicesResponseData responseData = new StorageDevicesResponseData();

                        // The flag and the error list come from the local result only; the device
                        // rows are built from all three reads.
                        responseData.setDiscoveringDevices(
                              isDiscoverDevicesInProgress(arrayPairRef, localPcResult));
                        responseData.setErrors(
                              getArrayPairErrors(arrayPairRef, localPcResult));
                        responseData.setStorageDevicesData(storageDevicesData);

                        return responseData;
                     });
            });
   }

   /**
    * Gathers local and peer datastores and RDMs, the discovery matching faults and the peer
    * devices keyed by id, then maps each local device to one row in the order the server returned
    * them. Names are fetched asynchronously once for all datastores and RDM VMs, so every row
    * shares one name map.
    */
   private Promise<List<StorageDeviceData>> buildStorageDevicesData(SrmServersView view,
         ManagedObjectReference arrayPairRef, ManagedObjectReference peerArrayPairRef,
         PcResult localPcResult, PcResult remotePcResult,
         List<ProtectionGroupDetails> pgData) {
      List<ReplicatedDatastore> datastores = retrieveDatastores(arrayPairRef, peerArrayPairRef,
            localPcResult, remotePcResult);
      LOGGER.trace("Found {} replicated datastores", datastores.size());

      List<ReplicatedRdm> rdms = retrieveRdms(arrayPairRef, peerArrayPairRef, localPcResult,
            remotePcResult);
      LOGGER.trace("Found {} replicated rdms", rdms.size());

      Map<String, Exception> errors = retrieveErrors(arrayPairRef, localPcResult);
      LOGGER.trace("Found {} errors", errors.size());

      StorageDevice[] devices = localPcResult.tryGetProperty(arrayPairRef, "device");
      // With no local devices there is nothing to show, so the name lookup and peer matching are
      // skipped and an empty list is returned at once.
      if (ArrayUtils.isEmpty(devices)) {
         return Promises.resolve(Collections.emptyList());
      }
      LOGGER.trace("Found {} storage devices", devices.length);

      Map<String, StorageDevice> peerDevices = retrieveDevices(peerArrayPairRef, remotePcResult);
      LOGGER.trace("Found {} peer devices", peerDevices.size());

      return retrieveNames(view, datastores, rdms)
            .thenApply(datastoreNames -> Arrays.stream(devices)
                  .map(localDevice -> createStorageDeviceData(localDevice, peerDevices,
                        arrayPairRef, datastores, rdms, pgData, datastoreNames, errors))
                  .collect(Collectors.toList()));
   }

   /**
    * Concatenates local then peer datastores into one list; an absent property on either side adds
    * nothing. Both sides are needed because findDatastoreNames tells them apart by their array
    * reference.
    */
   private List<ReplicatedDatastore> retrieveDatastores(
         ManagedObjectReference arrayPairRef,
         ManagedObjectReference peerArrayPairRef,
         PcResult localPcResult,
         PcResult remotePcResult) {

      List<ReplicatedDatastore> datastores = new ArrayList<>();

      ReplicatedDatastore[] localDatastores = localPcResult.tryGetProperty(arrayPairRef,
            "replicatedDatastore");

      if (localDatastores != null) {
         datastores.addAll(Arrays.asList(localDatastores));
      }

      ReplicatedDatastore[] peerDatastores = remotePcResult.tryGetProperty(peerArrayPairRef,
            "replicatedDatastore");

      if (peerDatastores != null) {
         datastores.addAll(Arrays.asList(peerDatastores));
      }

      return datastores;
   }

   /**
    * Same merge as retrieveDatastores for RDMs: local first, then peer, skipping an absent side.
    */
   private List<ReplicatedRdm> retrieveRdms(
         ManagedObjectReference arrayPairRef,
         ManagedObjectReference peerArrayPairRef,
         PcResult localPcResult,
         PcResult remotePcResult) {

      List<ReplicatedRdm> rdms = new ArrayList<>();

      ReplicatedRdm[] localRdms = localPcResult.tryGetProperty(arrayPairRef,
            "replicatedRdm");

      if (localRdms != null) {
         rdms.addAll(Arrays.asList(localRdms));
      }

      ReplicatedRdm[] peerRdms = remotePcResult.tryGetProperty(peerArrayPairRef,
            "replicatedRdm");

      if (peerRdms != null) {
         rdms.addAll(Arrays.asList(peerRdms));
      }

      return rdms;
   }

   /**
    * Indexes the peer matching faults of the discovery status by the device id or consistency
    * group id they name, so extractError can look them up per device. An absent status or no
    * faults gives an empty map.
    */
   private Map<String, Exception> retrieveErrors(ManagedObjectReference arrayPairRef,
         PcResult pcResult) {

      ReplicatedArrayPair.DeviceDiscoveryStatus status = pcResult.tryGetProperty(
            arrayPairRef,
            "deviceDiscoveryStatus");

      if (status == null || ArrayUtils.isEmpty(status.peerMatchingFault)) {
         return Collections.emptyMap();
      }

      return Arrays.stream(status.peerMatchingFault)
            .collect(Collectors.toMap(
                  error -> {
                     if (error instanceof DeviceMatchingFault) {
                        return ((DeviceMatchingFault) error).getDeviceId();
                     } else if (error instanceof DeviceGroupMatchingFault) {
                        return ((DeviceGroupMatchingFault) error).getDeviceGroupId();
                     } else {
                        LOGGER.warn("Unexpected DrFault type: ", error);
                        return "";
                     }
                  },
                  Function.identity(),
                  (oldVal, newVal) -> newVal));
   }

   /**
    * @return map of StorageDevice by unique ID
    */
   private Map<String, StorageDevice> retrieveDevices(ManagedObjectReference moRef,
         PcResult pcResult) {

      StorageDevice[] devices = pcResult.tryGetProperty(
            moRef,
            "device");

      if (ArrayUtils.isEmpty(devices)) {
         return Collections.emptyMap();
      }

      // Ids must be unique here: Collectors.toMap without a merge function throws
      // IllegalStateException on a duplicate key.
      return Arrays.stream(devices)
            .collect(
                  Collectors.toMap(
                        StorageDevice::getId, Function.identity()));
   }

   /**
    * Collects the datastore references and the RDM VM references into a set, so an object shared
    * by several entries is fetched only once, and maps each returned reference to a display name.
    */
   private Promise<Map<ManagedObjectReference, String>> retrieveNames(
         SrmServersView view,
         Collection<ReplicatedDatastore> datastores,
         Collection<ReplicatedRdm> rdms) {

      Set<ManagedObjectReference> objects = Stream.of(
            datastores.stream().map(ReplicatedDatastore::getDatastore),
            rdms.stream().map(ReplicatedRdm::getVm))
            .flatMap(Function.identity())
            .collect(Collectors.toSet());

      // No datastores and no RDMs means no property read at all; the rows then get no names.
      if (objects.isEmpty()) {
         return Promises.resolve(Collections.emptyMap());
      }

      return PCUtil.retrieveProperties(
            view,
            objects,
            new String[] { "name", "name" })
            .thenApply(pcResult -> pcResult.getMoRefs().stream()
                  .collect(Collectors.toMap(
                        Function.identity(),
                        moRef -> findObjectName(moRef, pcResult))));
   }

   /**
    * VMs and datastores each fall back to their own localized "not found" text built from the
    * reference value when the name property is missing from the result.
    */
   private String findObjectName(ManagedObjectReference moRef, PcResult pcResult) {
      if ("VirtualMachine".equals(moRef.getType())) {
         String vmName = pcResult.tryGetProperty(moRef, "name");
         return vmName != null ? vmName : AbrL10N.localize("vm.name.notFound", moRef.getValue());
      }

      String datastoreName = pcResult.tryGetProperty(moRef, "name");
      return datastoreName != null ? datastoreName
            : AbrL10N.localize("datastore.name.notFound", moRef.getValue());

   }

   /**
    * Builds one row. With a matched peer, state comes from both roles and the protection group is
    * looked up by the source side's id; without one, the state is Unknown, the peer name and id
    * are taken from the device's own peer fields, and a target device gets "unknown" for both
    * protection group and consistency group.
    */
   private StorageDeviceData createStorageDeviceData(
         StorageDevice device,
         Map<String, StorageDevice> remoteDevices,
         ManagedObjectReference arrayPairRef,
         List<ReplicatedDatastore> datastores,
         List<ReplicatedRdm> rdms,
         List<ProtectionGroupDetails> pgData,
         Map<ManagedObjectReference, String> datastoreNames,
         Map<String, Exception> errors) {

      StorageDevice peerDevice = findPeerDevice(device, remoteDevices);

      StorageDeviceData deviceData = new StorageDeviceData();

      // Name falls back to the id when empty; the consistency group below and the peer name follow
      // the same rule.
      deviceData.setDeviceName(StringUtils.isEmpty(device.name)
            ? device.id
            : device.name);

      // A demoted source still counts as source, which decides the protection group lookup further
      // down.
      deviceData.setSource(device.role == StorageDeviceRole.source
            || device.role == StorageDeviceRole.demotedSource);

      deviceData.setConsistencyGroup(StringUtils.isEmpty(device.groupName)
            ? device.groupId
            : device.groupName);

      // Computed before the peer branch so a row without a peer still shows faults reported on the
      // device itself or in the discovery status.
      deviceData.setError(extractError(device, peerDevice, errors));

      if (peerDevice != null) {
         // Stretched only when both sides report it, and that result feeds the state calculation
         // next.
         deviceData.setStretchedStorage(device.stretchedStorage && peerDevice.stretchedStorage);
         deviceData.setState(StorageDeviceReplicationState.fromRoles(device.role, peerDevice.role,
               deviceData.isStretchedStorage()));

         deviceData.setPeerDeviceName(StringUtils.isEmpty(peerDevice.name)
               ? peerDevice.id
               : peerDevice.name);

         deviceData.setDatastores(
               findDatastoreNames(device.id, peerDevice.id, arrayPairRef, datastores,
                     datastoreNames));

         deviceData.setRdms(
               findRdmNames(device.id, peerDevice.id, arrayPairRef, rdms, datastoreNames));

         // The group's sourceIds hold protected-side ids, so a target row searches with its peer's
         // id and requires the group's protected site to be remote (isSource false). Example:
         // target T paired with source S finds the group whose sourceIds contain S and
         // isProtectedSiteLocal is false.
         ProtectionGroupDetails groupDetails = findProtectionGroup(
               deviceData.isSource() ? device.id : peerDevice.id, pgData,
               deviceData.isSource());

         if (groupDetails != null) {
            deviceData.setProtectionGroup(groupDetails.moRef);
            deviceData.setProtectionGroupName(groupDetails.name);
         }

         deviceData.setDynamicSitePreference(isDynamicSitePreference(device, peerDevice));
      } else {
         // Without the peer's role no replication state can be derived.
         deviceData.setState(StorageDeviceReplicationState.Unknown);

         deviceData.setPeerDeviceName(StringUtils.isEmpty(device.peerName)
               ? device.peerId
               : device.peerName);

         deviceData.setDatastores(
               findDatastoreNames(device.id, device.peerId, arrayPairRef, datastores,
                     datastoreNames));

         deviceData.setRdms(
               findRdmNames(device.id, device.peerId, arrayPairRef, rdms, datastoreNames));

         // Only a source can be searched by its own id; a target's source id is not known here.
         if (deviceData.isSource()) {
            ProtectionGroupDetails groupDetails = findProtectionGroup(device.id, pgData,
                  deviceData.isSource());

            if (groupDetails != null) {
               deviceData.setProtectionGroup(groupDetails.moRef);
               deviceData.setProtectionGroupName(groupDetails.name);
            }
         } else {
            deviceData.setProtectionGroupName(AbrL10N.localize("devices.list.unknown"));
            deviceData.setConsistencyGroup(AbrL10N.localize("devices.list.unknown"));
         }
      }

      return deviceData;
   }

   /**
    * Tries three ways in order: the local device's peerId as a key of the remote map; for a target
    * or promoted target, its targetKey as a key; and finally a scan for a remote device whose
    * targetKey equals the local peerId or whose peerId equals the local targetKey. Returns null
    * when all fail.
    */
   private StorageDevice findPeerDevice(StorageDevice localDevice,
         Map<String, StorageDevice> remote) {

      StorageDevice remoteDevice = null;

      if (localDevice.peerId != null) {
         remoteDevice = remote.get(localDevice.peerId);
      }

      // The direct targetKey lookup applies only to target roles; a source reaches the cross-field
      // scan instead.
      if (remoteDevice == null
            && localDevice.targetKey != null
            && (localDevice.role == StorageDeviceRole.target ||
            localDevice.role == StorageDeviceRole.promotedTarget)) {
         remoteDevice = remote.get(localDevice.targetKey);
      }

      // The scan visits remote devices in the map's iteration order and stops at the first match.
      if (remoteDevice == null) {
         for (StorageDevice remoteStorageDevice : remote.values()) {
            if ((localDevice.peerId != null
                  && localDevice.peerId.equals(remoteStorageDevice.targetKey))
                  || (localDevice.targetKey != null
                  && localDevice.targetKey.equals(remoteStorageDevice.peerId))) {
               remoteDevice = remoteStorageDevice;
               break;
            }
         }
      }

      return remoteDevice;
   }

   /**
    * Picks one fault per row in fixed priority: the device's details fault, its replication
    * settings fault, then the same two on the peer, and only then the discovery matching faults.
    */
   private Exception extractError(StorageDevice device, StorageDevice peer,
         Map<String, Exception> errors) {

      if (device.queryDetailsFault != null) {
         return device.queryDetailsFault;
      }

      if (device.queryReplicationSettingsFault != null) {
         return device.queryReplicationSettingsFault;
      }

      if (peer != null && peer.queryDetailsFault != null) {
         return peer.queryDetailsFault;
      }

      if (peer != null && peer.queryReplicationSettingsFault != null) {
         return peer.queryReplicationSettingsFault;
      }

      // Reached only when neither device carries its own fault. The map lookup uses this device's
      // id, then its consistency group id.
      Exception error = errors.get(device.id);
      if (error == null && !StringUtils.isEmpty(device.groupId)) {
         error = errors.get(device.groupId);
      }
      return error;
   }

   /**
    * Returns the names of datastores with an extent on this device. Each datastore is compared
    * with the id used on its own side of the pair, so local and peer datastores both match the
    * same row.
    */
   private String[] findDatastoreNames(
         String id,
         String peerId,
         ManagedObjectReference arrayPair,
         Collection<ReplicatedDatastore> datastores,
         Map<ManagedObjectReference, String> names) {

      return datastores.stream()
            .filter(datastore -> {
               // Example: a datastore whose array is this pair is checked against id; a datastore
               // from the peer pair is checked against peerId.
               final String deviceId = datastore.array.equals(arrayPair) ? id : peerId;

               return Arrays.stream(datastore.extent)
                     .anyMatch(extent -> extent.device.equals(deviceId));
            })
            .map(datastore -> names.get(datastore.datastore))
            .toArray(String[]::new);
   }

   /**
    * Same side selection as findDatastoreNames, but an RDM names one device, and the result holds
    * the names of the VMs using it.
    */
   private String[] findRdmNames(
         String id,
         String peerId,
         ManagedObjectReference arrayPair,
         Collection<ReplicatedRdm> rdms,
         Map<ManagedObjectReference, String> names) {

      return rdms.stream()
            .filter(rdm -> {
               final String deviceId = rdm.array.equals(arrayPair) ? id : peerId;
               return rdm.device.equals(deviceId);
            })
            .map(rdm -> names.get(rdm.vm))
            .toArray(String[]::new);
   }

   /**
    * Returns the first group in list order whose protected-side ids contain deviceId and whose
    * protected site is local exactly when the device is a source; groups without sourceIds are
    * skipped. Null when nothing matches.
    */
   private ProtectionGroupDetails findProtectionGroup(String deviceId,
         List<ProtectionGroupDetails> pgData, boolean isDeviceSource) {

      for (ProtectionGroupDetails groupDetails : pgData) {
         if (groupDetails.sourceIds != null
               && groupDetails.sourceIds.contains(deviceId)
               && groupDetails.isProtectedSiteLocal == isDeviceSource) {
            return groupDetails;
         }
      }
      return null;
   }

   /**
    * True only when both devices are sources on stretched storage and both report a site
    * preference that is present and false; a missing peer or preference gives false.
    */
   private boolean isDynamicSitePreference(StorageDevice device, StorageDevice peer) {
      return device != null
            && device.role.equals(StorageDeviceRole.source)
            && device.stretchedStorage
            && device.staticSitePreference != null
            && !device.staticSitePreference
            && peer != null
            && peer.role.equals(StorageDeviceRole.source)
            && peer.stretchedStorage
            && peer.staticSitePreference != null
            && !peer.staticSitePreference;
   }

   /**
    * Reads every protection group reachable from the DrServiceInstance of the array pair's server
    * and keeps those whose local or peer provider details reference this pair.
    */
   private Promise<List<ProtectionGroupDetails>> retrievePgData(SrmServersView view,
         MoRefData arrayPairMoRef) {
      // The service instance reference is built from the array pair's server guid, so the groups
      // are read from the same server as the pair.
      ManagedObjectReference serviceInstanceRef = ClientUtils.createMoRef(
            "DrServiceInstance",
            "DrServiceInstance",
            arrayPairMoRef.getServerGuid());

      ObjectSpecBuilder builder = new ObjectSpecBuilder(serviceInstanceRef, true);
      builder
            .traverseTo(SERVICE_INSTANCE.CONTENT_.REPLICATION_MANAGER, true)
            .traverseTo("protectionGroup");

      PropertyCollector.FilterSpec filterSpec = PCUtil.createFilterSpec(builder.build(),
            new PropertyCollector.PropertySpec[] {
                  PCUtil.createPropertySpec("DrReplicationVmProtectionGroup",
                        PROTECTION_GROUP_PROPERTIES) });

      return PCUtil.retrieveProperties(view, new PropertyCollector.FilterSpec[] { filterSpec })
            .thenApply(pcResult -> pcResult.getMoRefs().stream()
                  .filter(groupRef -> {
                     ProtectionGroup.ReplicationProviderGroupDetails providerDetails =
                           pcResult.tryGetProperty(groupRef, "providerDetails");

                     ProtectionGroup.ReplicationProviderGroupDetails peerProviderDetails =
                           pcResult.tryGetProperty(groupRef, VM_PROTECTION_GROUP.PEER_.PROVIDER_DETAILS);

                     // A group qualifies when either side's details point at this pair, so groups
                     // protected from the peer site are kept as well.
                     return isRelatedProtectionGroup(providerDetails, arrayPairMoRef) ||
                           isRelatedProtectionGroup(peerProviderDetails, arrayPairMoRef);
                  })
                  .map(groupRef -> createProtectionGroupDetails(groupRef, pcResult))
                  .collect(Collectors.toList())
            );
   }

   /**
    * Protection details and recovery details both carry an array reference; any other or absent
    * details type never matches.
    */
   private boolean isRelatedProtectionGroup(
         ProtectionGroup.ReplicationProviderGroupDetails providerDetails,
         ManagedObjectReference arrayPairMoRef) {
      if (providerDetails instanceof GroupProtectionDetails) {
         GroupProtectionDetails protectionDetails = (GroupProtectionDetails) providerDetails;
         return arrayPairMoRef.equals(protectionDetails.array);
      }
      if (providerDetails instanceof GroupRecoveryDetails) {
         GroupRecoveryDetails recoveryDetails = (GroupRecoveryDetails) providerDetails;
         return arrayPairMoRef.equals(recoveryDetails.array);
      }

      return false;
   }

   /**
    * Fills name and reference, then takes sourceIds from the local details if they are protection
    * details (protected site local), otherwise from the peer details if those are (protected site
    * remote).
    */
   private ProtectionGroupDetails createProtectionGroupDetails(ManagedObjectReference groupRef,
         PcResult pcResult) {
      ProtectionGroup.ReplicationProviderGroupDetails providerDetails =
            pcResult.tryGetProperty(groupRef, "providerDetails");

      ProtectionGroup.ReplicationProviderGroupDetails peerProviderDetails =
            pcResult.tryGetProperty(groupRef, VM_PROTECTION_GROUP.PEER_.PROVIDER_DETAILS);

      ProtectionGroupDetails groupDetails = new ProtectionGroupDetails();
      groupDetails.moRef = new MoRefData(groupRef);
      groupDetails.name = pcResult.tryGetProperty(groupRef, VM_PROTECTION_GROUP.SETTINGS_.NAME);

      if (providerDetails instanceof GroupProtectionDetails) {
         groupDetails.sourceIds = getSourceIds(
               (GroupProtectionDetails) providerDetails);
         groupDetails.isProtectedSiteLocal = true;
      } else if (peerProviderDetails instanceof GroupProtectionDetails) {
         groupDetails.sourceIds = getSourceIds(
               (GroupProtectionDetails) peerProviderDetails);
         groupDetails.isProtectedSiteLocal = false;
      }
      return groupDetails;
   }

   /**
    * Collects the device id of every datastore extent and every RDM in the protection details; the
    * set removes ids shared by several datastores or RDMs. Absent arrays add nothing.
    */
   private Set<String> getSourceIds(GroupProtectionDetails details) {
      Set<String> sourceIds = new HashSet<>();

      if (details.replicatedDatastore != null) {
         for (ReplicatedDatastore datastore : details.replicatedDatastore) {
            for (StorageDevicePartition extent : datastore.extent) {
               sourceIds.add(extent.device);
            }
         }
      }

      if (details.replicatedRdm != null) {
         for (ReplicatedRdm rdm : details.replicatedRdm) {
            sourceIds.add(rdm.device);
         }
      }

      return sourceIds;
   }

   /**
    * True when any task in progress on the pair has one of the two discovery keys; the keys come
    * from the Task objects fetched through the traversal in handle.
    */
   private boolean isDiscoverDevicesInProgress(ManagedObjectReference arrayPairRef,
         PcResult localPcResult) {
      ManagedObjectReference[] tasks = localPcResult.getProperty(
            arrayPairRef,
            "taskInProgress");

      if (ArrayUtils.isEmpty(tasks)) {
         return false;
      }

      return Arrays.stream(tasks).anyMatch(taskRef -> {
         String taskInfoKey = localPcResult.getProperty(taskRef, TASK.INFO_.KEY);
         return DISCOVER_DEVICES_TASK_KEY.equals(taskInfoKey) ||
               DISCOVER_LOCAL_DEVICES_TASK_KEY.equals(taskInfoKey);
      });
   }

   /**
    * Turns the discovery status into user messages: the overall discovery fault first, then one
    * message per peer matching fault in array order. No status gives an empty list.
    */
   private List<String> getArrayPairErrors(ManagedObjectReference arrayPairRef,
         PcResult pcResult) {
      ReplicatedArrayPair.DeviceDiscoveryStatus discoveryStatus = pcResult.getProperty(
            arrayPairRef,
            "deviceDiscoveryStatus");
      if (discoveryStatus == null) {
         return Collections.emptyList();
      }

      List<String> discoverDevicesFaultArrayList = new ArrayList<>();
      if (discoveryStatus.fault != null) {
         discoverDevicesFaultArrayList.add(discoveryStatus.fault.getLocalizedMessage());
      }

      if (discoveryStatus.peerMatchingFault != null) {
         for (Exception matchingFault : discoveryStatus.peerMatchingFault) {
            discoverDevicesFaultArrayList.add(matchingFault.getLocalizedMessage());
         }
      }
      return discoverDevicesFaultArrayList;
   }
}
