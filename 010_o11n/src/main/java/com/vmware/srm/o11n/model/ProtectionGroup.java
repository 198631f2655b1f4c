/*
 * Exposes an SRM protection group to orchestrator workflows. Each scripting method turns string
 * ids into managed object references tagged with the local or remote vCenter's server GUID, gets a
 * fresh stub of the group from the local SRM server, and calls the protection-group or Protection
 * API. Declared method faults are rethrown as runtime exceptions through ExceptionsDecorator. VM
 * protection always ends in protectVms, which refreshes the remote SRM before submitting specs and
 * passes the returned task to processProtectionTask. The replicationType field decides how
 * protectAllVms gathers candidate VMs, and it guards the VR-only association methods.
 */
package com.vmware.srm.o11n.model;

import com.vmware.o11n.plugin.sdk.annotation.VsoFinder;
import com.vmware.o11n.plugin.sdk.annotation.VsoMethod;
import com.vmware.o11n.plugin.sdk.annotation.VsoObject;
import com.vmware.o11n.plugin.sdk.annotation.VsoProperty;
import com.vmware.srm.o11n.connection.IServer;
import com.vmware.srm.o11n.connection.impl.cis.CisSrmServer;
import com.vmware.srm.o11n.connection.impl.cis.CisVcServer;
import com.vmware.srm.o11n.exception.ExceptionsDecorator;
import com.vmware.srm.o11n.model.builder.SrmScriptingObjectBuilder;
import com.vmware.srm.o11n.util.Util;
import com.vmware.srm.o11n.util.pcutil.ObjectSpecBuilder;
import com.vmware.srm.o11n.util.pcutil.ObjectSpecBuilder.TraversalSpecBuilder;
import com.vmware.srm.o11n.util.pcutil.PCUtil;
import com.vmware.srm.o11n.util.pcutil.PcResult;
import com.vmware.vim.binding.drextapi.Protection;
import com.vmware.vim.binding.drextapi.ProtectionGroup.DeviceInfo;
import com.vmware.vim.binding.drextapi.ProtectionGroup.NetworkDeviceInfo;
import com.vmware.vim.binding.drextapi.ProtectionGroup.PlaceholderVmLocation;
import com.vmware.vim.binding.drextapi.ProtectionGroup.RecoveryLocationSettings;
import com.vmware.vim.binding.drextapi.ProtectionGroup.VmProtectionInfo;
import com.vmware.vim.binding.drextapi.ProtectionGroup.VmProtectionSpec;
import com.vmware.vim.binding.drextapi.ProtectionGroup.VmRecoverySpec;
import com.vmware.vim.binding.drextapi.ProtectionGroupFolder;
import com.vmware.vim.binding.drextapi.ProtectionTask;
import com.vmware.vim.binding.drextapi.RemoveProtectionGroupTask;
import com.vmware.vim.binding.drextapi.fault.ConnectionDownFault;
import com.vmware.vim.binding.drextapi.fault.InvalidArgument;
import com.vmware.vim.binding.drextapi.fault.InvalidState;
import com.vmware.vim.binding.drextapi.fault.ProtectionGroupNotEmpty;
import com.vmware.vim.binding.drextapi.fault.ReplicationProviderFault;
import com.vmware.vim.binding.drextapi.vvol.ReplicationGroupInfo;
import com.vmware.vim.binding.drextapi.vvol.VmInfo;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.ConcurrentAccess;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard.NetworkBackingInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.fault.InvalidType;
import com.vmware.vim.binding.vmodl.fault.NotSupported;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.PropertySpec;
import com.vmware.vim.constants.vim.VIRTUAL_MACHINE;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.Validate;

/**
 * This class represents SRM's ProtectionGroup
 *
 */
@VsoFinder(name = ProtectionGroup.TYPE, image = "images/ProtectionGroup-16x16.png", idAccessor = "getId()")
@VsoObject(description = "Represents SRM ProtectionGroup object")
public class ProtectionGroup extends SrmScriptingObject {

   public static final String      TYPE                     = "ProtectionGroup";
   /**
    * Compared with the type reported by the server's group info, not with replicationType, in
    * getReplicationGroupsInVvolGroup.
    */
   public static final String      TYPE_VVOL                = "vvol";
   /**
    * Fallback label for a network device whose backing has no usable dynamic property;
    * getVMNetworkDevices appends a space and the device key, e.g. key 4000 gives "network device
    * 4000".
    */
   public static final String      NETWORK_DEVICE_DEFAULT_NAME = "network device";

   /**
    * Compared with the toString of the san, vr and vvol replication types. protectAllVms calls
    * equals on the constant, so a null or unknown value there matches no branch and protects
    * nothing.
    */
   @VsoProperty(readOnly = true, description = "This protection group's replication type")
   public String            replicationType;


   /**
    * Protects one VM only if it is neither isProtected nor needsConfiguration; otherwise it
    * returns quietly, unlike protectVmWithCustomInventoryMappings, which throws for those states.
    */
   @VsoMethod(description = "Protect VM")
   public void protectVm(final String vmId) {
      // The VM belongs to the protected site, so its reference carries the local vCenter GUID.
      ManagedObjectReference moRef = Util.createMoref(VirtualMachine.class, vmId, getLocalVcServer().getServerGuid());

      com.vmware.vim.binding.drextapi.ProtectionGroup protectionGroup = getProtectionGroup();

      // Only vm is set on this spec; no recovery spec is supplied, so no placeholder location or
      // device mappings are given.
      com.vmware.vim.binding.drextapi.ProtectionGroup.VmProtectionSpec vmSpec = new com.vmware.vim.binding.drextapi.ProtectionGroup.VmProtectionSpec();
      vmSpec.vm = moRef;

      try {
         // A one-element query, so index 0 below is the status of this VM.
         com.vmware.vim.binding.drextapi.ProtectionGroup.VmProtectionInfo[] vmProtectionInfoArray = protectionGroup.queryVmProtection(new ManagedObjectReference[] { moRef });
         // Any other status, for example canBeProtected, falls through to protection.
         if (!vmProtectionInfoArray[0].status.equals(VmProtectionInfo.ProtectionStatus.isProtected)
                  && !vmProtectionInfoArray[0].status.equals(VmProtectionInfo.ProtectionStatus.needsConfiguration)) {
            protectVms(protectionGroup, new VmProtectionSpec[] { vmSpec });
         }
      }
      catch (InvalidArgument e) {
         throw ExceptionsDecorator.getRuntimeExceptionFromMethodFault(e);
      }
   }

   /**
    * Remote-site lookups are delegated to the session inventory for this group's deployment.
    */
   @VsoMethod(description = "Return remote Datacenters in this protection group's Site")
   public List<ScriptingObject> getRemoteDatacenters() {
        return getSession().getInventory().getRemoteDatacenters(getDeployment());
   }

   @VsoMethod(description = "Return remote Networks in this protection group's Site")
   public List<ScriptingObject> getRemoteNetworks() {
        return getSession().getInventory().getRemoteNetworks(getDeployment());
   }

   /**
    * Lists the VM's ethernet cards with network backings as NetworkDevice scripting objects whose
    * SRM id is the device key, and registers each in the session inventory.
    */
   @VsoMethod(description = "Return network devices for this VM")
   public List<ScriptingObject> getVMNetworkDevices(final String vmId) {
      // Device lists are fetched for every VM reachable from the root folder, then only the entry
      // for vmId is read, so the cost grows with the whole inventory.
      PcResult virtualDevicesPcResult = getAllVirtualDevices();
      // The lookup reference is built exactly like the keys of the property collector result
      // (VirtualMachine type, local vCenter GUID), otherwise no entry would match.
      VirtualDevice[] virtualDevices = (VirtualDevice[]) virtualDevicesPcResult.tryGetProperty(
              Util.createMoref(VirtualMachine.class, vmId, getLocalVcServer().getServerGuid()), VIRTUAL_MACHINE.CONFIG_.HARDWARE_.DEVICE);

      // ArrayUtils.isEmpty also treats null as empty, so a VM missing from the result gives an
      // empty list rather than an exception.
      if (ArrayUtils.isEmpty(virtualDevices)) {
         return new ArrayList<>();
      }

      // Cards backed by anything other than NetworkBackingInfo are left out.
      return Arrays.stream(virtualDevices)
         .filter(vd -> vd instanceof VirtualEthernetCard && vd.backing instanceof NetworkBackingInfo)
              .map(virtualDevice -> {
                  NetworkDevice networkObject = new NetworkDevice();
                  // Uses the name of the first dynamic property of the backing when the array and
                  // its first element are non-null; otherwise the default label plus the key.
                  String networkDeviceName = virtualDevice.getBacking().getDynamicProperty() != null &&
                          virtualDevice.getBacking().getDynamicProperty()[0] != null ?
                          virtualDevice.getBacking().getDynamicProperty()[0].getName() : NETWORK_DEVICE_DEFAULT_NAME + " " + virtualDevice.key;
                  // The device key becomes the SRM id as a decimal string; getNetworkDevices
                  // parses it back with Integer.parseInt, so the two must stay in step.
                  SrmScriptingObjectBuilder.buildSrmScriptingObject(networkObject, virtualDevice.getKey() + "",
                          networkDeviceName, getDeploymentId(), getSession());

                  getSession().getInventory().addToInventory("NetworkDevice", networkObject);

                  return networkObject;
              }
              ).collect(Collectors.toList());
   }

   @VsoMethod(description = "Return remote Resource Pools in this protection group's Site")
   public List<ScriptingObject> getRemoteResourcePools() {
       return getSession().getInventory().getRemoteResourcePools(getDeployment());
   }

   /**
    * Protects one VM with an explicit placeholder folder and resource pool and with network
    * mappings, either per device (parallel arrays) or all ethernet devices onto one network. It
    * throws if the VM is already protected or needs configuration.
    */
   @VsoMethod(description = "Protect VM with custom inventory mappings")
   public void protectVmWithCustomInventoryMappings(final String vmId,
                                                    final RemoteDatacenter remoteFolder,
                                                    final RemoteNetwork remoteNetwork,
                                                    final RemoteResourcePool remoteResourcePool,
                                                    final boolean protectPerNetworkDevice,
                                                    final NetworkDevice[] networkDevices,
                                                    final RemoteNetwork[] remoteNetworks) {

      // Validate.isTrue throws IllegalArgumentException. The lengths must match because device i
      // is mapped to remoteNetworks[i].
      if (protectPerNetworkDevice) {
         Validate.isTrue(networkDevices != null);
         Validate.isTrue(remoteNetworks != null);
         Validate.isTrue(networkDevices.length == remoteNetworks.length);
      }

      ManagedObjectReference vmRef = Util.createMoref(VirtualMachine.class, vmId, getLocalVcServer().getServerGuid());

      com.vmware.vim.binding.drextapi.ProtectionGroup protectionGroup = getProtectionGroup();

      com.vmware.vim.binding.drextapi.ProtectionGroup.VmProtectionSpec vmSpec = new com.vmware.vim.binding.drextapi.ProtectionGroup.VmProtectionSpec();

      // The placeholder sits on the recovery site, so folder and pool references use the remote
      // vCenter GUID. A null argument leaves that slot of the placeholder location null.
      ManagedObjectReference remoteRresourcePoolRef = remoteResourcePool != null ?
              Util.createMoref(ResourcePool.class, remoteResourcePool.getVcId(), getRemoteVcServer().getServerGuid()) : null;

      ManagedObjectReference remoteFoldeRef = remoteFolder != null ?
              Util.createMoref(Folder.class, remoteFolder.getVcId(), getRemoteVcServer().getServerGuid()) : null;

      PlaceholderVmLocation placeholderVmLocation = new PlaceholderVmLocation(remoteFoldeRef, null, remoteRresourcePoolRef, null);
      VirtualMachine vm = getLocalVcServer().createStub(VirtualMachine.class, vmRef);
      DeviceInfo[] protectedDevices;

      // Per-device example: devices [4000, 4001] with networks [A, B] map 4000→A and 4001→B.
      // Otherwise every ethernet device of the VM, looked up again through the property collector,
      // maps to remoteNetwork, so [4000, 4001] with N gives 4000→N and 4001→N.
      if (protectPerNetworkDevice) {
           protectedDevices = getNetworkDevices(networkDevices, remoteNetworks);
      } else {
          NetworkDevice[] allNetworkDevices = getVMNetworkDevices(vmId).toArray(new NetworkDevice[0]);
          protectedDevices = getNetworkDevices(allNetworkDevices, remoteNetwork);
      }

      // No device is excluded from the recovery settings.
      DeviceInfo[] excludedDevices = new DeviceInfo[0];
      RecoveryLocationSettings recoveryLocationSettings = new RecoveryLocationSettings(protectedDevices, excludedDevices, null);
      VmRecoverySpec vmRecoverySpec = new VmRecoverySpec(placeholderVmLocation, recoveryLocationSettings);

      vmSpec.vm = vmRef;
      vmSpec.setRecoverySpec(vmRecoverySpec);

      try {
         // The status check runs only after the spec is built. A VM in either blocked state raises
         // a RuntimeException with its id before anything is submitted.
         VmProtectionInfo[] vmProtectionInfoArray = protectionGroup.queryVmProtection(new ManagedObjectReference[]{vmRef});
         if (vmProtectionInfoArray[0].status.equals(VmProtectionInfo.ProtectionStatus.isProtected)) {
            throw new RuntimeException("The VM " + vmId + " is protected and can't be protected again.");
         }
         if (vmProtectionInfoArray[0].status.equals(VmProtectionInfo.ProtectionStatus.needsConfiguration)) {
            throw new RuntimeException("The VM " + vmId + " need configuration and can't be protected.");
         }
      } catch (InvalidArgument invalidArgument) {
         throw ExceptionsDecorator.getRuntimeExceptionFromMethodFault(invalidArgument);
      }

      // Catching MethodFault covers the InvalidArgument that protectVms declares.
      try {
         protectVms(protectionGroup, new VmProtectionSpec[]{vmSpec});
      } catch (MethodFault e) {
         throw ExceptionsDecorator.getRuntimeExceptionFromMethodFault(e);
      }
   }

   /**
    * Pairs devices and remote networks by index. If either array is null or empty, it returns no
    * mappings instead of failing. Each network reference uses that network's own managed-object
    * type and the remote vCenter GUID. A non-numeric SRM id makes Integer.parseInt throw
    * NumberFormatException.
    */
   private DeviceInfo[] getNetworkDevices(NetworkDevice[] networkDevices, RemoteNetwork[] remoteNetworks) {
      if (ArrayUtils.isEmpty(networkDevices) || ArrayUtils.isEmpty(remoteNetworks)) {
           return new DeviceInfo[0];
      }

      DeviceInfo[] protectedDevices = new DeviceInfo[networkDevices.length];

      for (int i = 0; i < networkDevices.length; i++) {
         ManagedObjectReference remoteNetworkRef = Util.createMoref(remoteNetworks[i].getMorType(), remoteNetworks[i].getVcId(), getRemoteVcServer().getServerGuid());

         NetworkDeviceInfo protectedDevice = new NetworkDeviceInfo(Integer.parseInt(networkDevices[i].getSrmId()), remoteNetworkRef);
         protectedDevices[i] = protectedDevice;
      }

      return protectedDevices;
   }

   /**
    * Maps every device onto one remote network. The reference is built once and shared by all
    * entries. Empty devices or a null network yields an empty array.
    */
   private DeviceInfo[] getNetworkDevices(NetworkDevice[] networkDevices, RemoteNetwork remoteNetwork) {
      if (ArrayUtils.isEmpty(networkDevices) || remoteNetwork == null) {
         return new DeviceInfo[0];
      }

      ManagedObjectReference remoteNetworkRef = Util.createMoref(remoteNetwork.getMorType(), remoteNetwork.getVcId(), getRemoteVcServer().getServerGuid());

      return Arrays.stream(networkDevices)
             .map(networkDevice -> new NetworkDeviceInfo(Integer.parseInt(networkDevice.getSrmId()), remoteNetworkRef))
             .toArray(DeviceInfo[]::new);
   }

   /**
    * Collects candidate VMs according to replicationType, asks the group for their status in one
    * query, and submits all canBeProtected VMs as one batch with no recovery spec.
    */
   @VsoMethod(description = "Protect all VMs inside the group which can be protected")
   public void protectAllVms() {
      com.vmware.vim.binding.drextapi.ProtectionGroup protectionGroup = getProtectionGroup();

      List<ManagedObjectReference> vmList = new ArrayList<>();

      if (com.vmware.vim.binding.drextapi.ProtectionGroup.ReplicationType.san.toString().equals(replicationType)) {
         // san groups: every VM on every protected datastore. A VM stored on several protected
         // datastores is added once per datastore.
         ManagedObjectReference[] datastoreMoRefArray = protectionGroup.listProtectedDatastores();
         if (datastoreMoRefArray != null)
         {
            for (ManagedObjectReference datastoreMoRef : datastoreMoRefArray)
            {
               Datastore datastore = getLocalVcServer().createStub(Datastore.class, datastoreMoRef);
               vmList.addAll(Arrays.asList(datastore.getVm()));
            }
         }
      }
      else if (com.vmware.vim.binding.drextapi.ProtectionGroup.ReplicationType.vr.toString().equals(replicationType)) {
         // vr groups: the VMs associated with the group; a null answer adds nothing.
         ManagedObjectReference[] vmfArray = protectionGroup.listAssociatedVms();
         if (vmfArray != null) {
            vmList.addAll(Arrays.asList(vmfArray));
         }
      }
      else if (com.vmware.vim.binding.drextapi.ProtectionGroup.ReplicationType.vvol.toString().equals(replicationType)) {
         // vvol groups: only the VMs the group reports as unprotected, keyed by their reference.
         VmInfo[] unprotectedVms = protectionGroup.getVvolGroupDetails().getUnprotectedVms();
         if (!ArrayUtils.isEmpty(unprotectedVms)) {
            for (VmInfo unprotectedVm : unprotectedVms) {
               vmList.add(unprotectedVm.getKey());
            }
         }
      }

      if (vmList != null && !vmList.isEmpty())
      {
         try
         {
            // Statuses are read from the returned array, so only VMs with status canBeProtected
            // produce a spec. Example: three candidates, one isProtected and two canBeProtected,
            // gives two specs.
            com.vmware.vim.binding.drextapi.ProtectionGroup.VmProtectionInfo[] vmProtectionInfoArray = protectionGroup.queryVmProtection(vmList.toArray(new ManagedObjectReference[0]));
            List<VmProtectionSpec> vmSpecList = new ArrayList<>();
            for (com.vmware.vim.binding.drextapi.ProtectionGroup.VmProtectionInfo vmProtectionInfo : vmProtectionInfoArray) {
               if (vmProtectionInfo.status.equals(com.vmware.vim.binding.drextapi.ProtectionGroup.VmProtectionInfo.ProtectionStatus.canBeProtected)) {
                  vmSpecList.add(new VmProtectionSpec(vmProtectionInfo.vm, null));
               }
            }
            // An empty selection skips the server call and the task.
            if (!vmSpecList.isEmpty()) {
               this.protectVms(protectionGroup, vmSpecList.toArray(new VmProtectionSpec[0]));
            }
         }
         catch (InvalidArgument e)
         {
            throw ExceptionsDecorator.getRuntimeExceptionFromMethodFault(e);
         }
      }
   }

   /**
    * Unprotects the given VMs in one server task. Their SRM ids are used as VM reference values on
    * the local vCenter.
    */
   @VsoMethod(description = "Unprotect VM")
   public void unprotectVm(final ProtectedVm[] vms) {
      ManagedObjectReference[] vmMoRefArray = convertToVmMorefArray(vms);

      com.vmware.vim.binding.drextapi.ProtectionGroup protectionGroup = getProtectionGroup();
      try
      {
         ManagedObjectReference groupTaskMor = protectionGroup.unprotectVms(vmMoRefArray);
         processProtectionTask(groupTaskMor);
      }
      catch (InvalidState | InvalidArgument e)
      {
         throw ExceptionsDecorator.getRuntimeExceptionFromMethodFault(e);
      }
   }

   /**
    * Protected VM objects are built by the session inventory from the group stub and this
    * deployment id.
    */
   @VsoMethod(description = "Return all ProtectedVms in this ProtectionGroup")
   public ProtectedVm[] getProtectedVm() {
      com.vmware.vim.binding.drextapi.ProtectionGroup protectionGroup = getProtectionGroup();
      List<ProtectedVm> protectedVmList = getSession().getInventory().createProtectedVmList(protectionGroup, getDeploymentId());
      return protectedVmList.toArray(new ProtectedVm[protectedVmList.size()]);
   }

   /**
    * Wraps each protected datastore as a ProtectedDatastore whose SRM id is the datastore
    * reference value, and registers it in the session inventory. A null answer from the server
    * gives an empty list.
    */
   @VsoMethod(description = "Return all ProtectedDatastores in this ProtectionGroup")
   public List<ProtectedDatastore> getProtectedDatastore() {
      com.vmware.vim.binding.drextapi.ProtectionGroup protectionGroup = getProtectionGroup();
      ManagedObjectReference[] protectedDatastores = protectionGroup.listProtectedDatastores();

      List<ProtectedDatastore> protectedDatastoreList = new ArrayList<>();
      if (protectedDatastores == null) {
         return protectedDatastoreList;
      }
      for (ManagedObjectReference protectedDatastore : protectedDatastores) {
         // Each datastore's name is fetched from the local vCenter, one property read per
         // datastore.
         Datastore datastore = getLocalVcServer().createStub(Datastore.class, protectedDatastore.getValue());
         ProtectedDatastore protectedDatastoreScriptingObject = new ProtectedDatastore();
         SrmScriptingObjectBuilder.buildSrmScriptingObject(protectedDatastoreScriptingObject, datastore._getRef().getValue(), datastore.getName(), getDeploymentId(), getSession());
         protectedDatastoreList.add(protectedDatastoreScriptingObject);
         getSession().getInventory().addToInventory("ProtectedDatastore", protectedDatastoreScriptingObject);
      }

      return protectedDatastoreList;
   }

   /**
    * Adds datastores first, then removes them, each step only when its array is non-empty. A fault
    * while adding stops the method before any removal. Additions are identified by vCenter id,
    * removals by SRM id, which getProtectedDatastore sets to the datastore reference value.
    */
   @VsoMethod(description = "Update ProtectionGroup Datastore")
   public void updateGroupDatastore(final ProtectedDatastore[] datastoresToRemove, final UnassignedReplicatedDatastore[] datastoresToAdd) {
      com.vmware.vim.binding.drextapi.ProtectionGroup protectionGroup = getProtectionGroup();
      CisVcServer vcServer = (CisVcServer)getLocalVcServer();
      if (datastoresToAdd != null && datastoresToAdd.length > 0) {
         List<ManagedObjectReference> datastoresToAddList = new ArrayList<>();
         for (UnassignedReplicatedDatastore datastoresToAddSO : datastoresToAdd) {
            Datastore vcObject = vcServer.createStub(Datastore.class, datastoresToAddSO.getVcId());
            datastoresToAddList.add(vcObject._getRef());
         }
         try {
            protectionGroup.addDatastores(datastoresToAddList.toArray(new ManagedObjectReference[0]));
         } catch (ReplicationProviderFault | NotSupported | ConcurrentAccess | InvalidState | InvalidArgument e) {
            throw ExceptionsDecorator.getRuntimeExceptionFromMethodFault(e);
         }
      }
      if (datastoresToRemove != null && datastoresToRemove.length > 0) {
         List<ManagedObjectReference> datastoresToRemoveList = new ArrayList<>();
         for (ProtectedDatastore datastoresToRemoveSO : datastoresToRemove) {
            Datastore vcObject = vcServer.createStub(Datastore.class,  datastoresToRemoveSO.getSrmId());
            datastoresToRemoveList.add(vcObject._getRef());
         }
         try {
            protectionGroup.removeDatastores(datastoresToRemoveList.toArray(new ManagedObjectReference[0]));
         } catch (ReplicationProviderFault | NotSupported | ConcurrentAccess | InvalidState | InvalidArgument e) {
            throw ExceptionsDecorator.getRuntimeExceptionFromMethodFault(e);
         }
      }
   }

   @VsoMethod(description = "Add Replicated VM to this ProtectionGroup")
   public void addReplicatedVmToVrGroup(final UnassignedReplicatedVm vm) {
      // Only VR groups accept individual VM association. Unlike protectAllVms, this calls equals
      // on the field itself.
      if (!replicationType.equals(com.vmware.vim.binding.drextapi.ProtectionGroup.ReplicationType.vr.toString())) {
         throw ExceptionsDecorator.getRuntimeException("Protection Group is not VR type.");
      }
      // The replicated VM is referenced on the local vCenter by its vCenter id.
      ManagedObjectReference moRef = Util.createMoref(VirtualMachine.class, vm.getVcId(), getLocalVcServer().getServerGuid());
      com.vmware.vim.binding.drextapi.ProtectionGroup protectionGroup = getProtectionGroup();
      try {
         protectionGroup.associateVms(new ManagedObjectReference[]{moRef});
      } catch (InvalidState | ConcurrentAccess | InvalidArgument e) {
         throw ExceptionsDecorator.getRuntimeExceptionFromMethodFault(e);
      }
   }

   @VsoMethod(description = "Remove Replicated VM From VR Group")
   public void removeReplicatedVmFromVrGroup(final String vmId) {
      // Same VR-only guard as addReplicatedVmToVrGroup.
      if (!replicationType.equals(com.vmware.vim.binding.drextapi.ProtectionGroup.ReplicationType.vr.toString())) {
         throw ExceptionsDecorator.getRuntimeException("Protection Group is not VR type.");
      }
      ManagedObjectReference moRef = Util.createMoref(VirtualMachine.class, vmId, getLocalVcServer().getServerGuid());
      com.vmware.vim.binding.drextapi.ProtectionGroup protectionGroup = getProtectionGroup();
      try {
         protectionGroup.unassociateVms(new ManagedObjectReference[]{moRef});
      } catch (InvalidState | ConcurrentAccess | InvalidArgument e) {
         throw ExceptionsDecorator.getRuntimeExceptionFromMethodFault(e);
      }
   }

   /**
    * Deletes this group through the local SRM server's Protection service and processes the
    * removal task. A group that still holds members surfaces as ProtectionGroupNotEmpty.
    */
   @VsoMethod(description = "Remove this ProtectionGroup")
   public void removeProtectionGroup() {
      CisSrmServer srmServer = (CisSrmServer) getLocalSrmServer();
      // The group reference is rebuilt from this object's SRM id and the SRM server's GUID, not
      // taken from the group stub.
      ManagedObjectReference protectionGroupMoRef = Util.createMoref(com.vmware.vim.binding.drextapi.ProtectionGroup.class, this.getSrmId(), srmServer.getServerGuid());
      Protection protection = srmServer.getProtection();
      try
         {
         ManagedObjectReference groupTaskMor = protection.removeProtectionGroup(protectionGroupMoRef);
         processRemoveTask(groupTaskMor);
      }
      catch (ProtectionGroupNotEmpty | ConnectionDownFault | ReplicationProviderFault e)
      {
         throw ExceptionsDecorator.getRuntimeExceptionFromMethodFault(e);
      }
   }

   /**
    * Returns the replication groups of a vVol group. The type is checked against the server's
    * current group info rather than the cached replicationType. Each result takes its SRM id from
    * the device group id, its name from the group info and its fault domain id from the
    * replication group.
    */
   public List<ReplicationGroup> getReplicationGroupsInVvolGroup() {
      com.vmware.vim.binding.drextapi.ProtectionGroup protectionGroup = getProtectionGroup();
      if (!TYPE_VVOL.equals(protectionGroup.getInfo().getType())) {
         throw ExceptionsDecorator.getRuntimeException("Incorrect group type supplied. vVol protection group is expected. Type %s found.", protectionGroup.getInfo().getType());
      }
      List<ReplicationGroup> replicationGroups = new ArrayList<>();
      ReplicationGroupInfo[] groupsInfo = protectionGroup.getVvolGroupDetails().getReplicationGroups();
      for (ReplicationGroupInfo groupInfo : groupsInfo) {
         ReplicationGroup replicationGroupObject = new ReplicationGroup();
         replicationGroupObject.setFaultDomainId(groupInfo.getReplicationGroup().getFaultDomainId().getId());
         SrmScriptingObjectBuilder.buildSrmScriptingObject(replicationGroupObject, groupInfo.getReplicationGroup().getDeviceGroupId().getId(), groupInfo.getName(), getDeploymentId(), getSession());
         replicationGroups.add(replicationGroupObject);
      }
      return replicationGroups;
   }

   /**
    * Moves the group into the destination folder, identified by its SRM id on the local SRM
    * server, and processes the move task.
    */
   @VsoMethod(description = "Move this group to the destination folder")
   public void moveProtectionGroup(final ProtectionFolder destinationFolder) {
      ManagedObjectReference destinationFolderMoRef = Util.createMoref(ProtectionGroupFolder.class, destinationFolder.getSrmId(), getLocalSrmServer().getServerGuid());
      com.vmware.vim.binding.drextapi.ProtectionGroup protectionGroup = getProtectionGroup();
      try
      {
         processTask(protectionGroup.moveGroup(destinationFolderMoRef));
      }
      catch (InvalidType | com.vmware.vim.binding.vmodl.fault.InvalidArgument e)
      {
         throw ExceptionsDecorator.getRuntimeExceptionFromMethodFault(e);
      }
   }

   /**
    * Shared path for every protect operation. The remote SRM is refreshed before the protectVms
    * call, and the returned task is handed to processProtectionTask. InvalidArgument is left to
    * each caller to convert.
    */
   private void protectVms(com.vmware.vim.binding.drextapi.ProtectionGroup protectionGroup, VmProtectionSpec[] vmSpecArray) throws InvalidArgument
   {
      this.getDeployment().refreshRemoteSrm();
      ManagedObjectReference groupTaskMor = protectionGroup.protectVms(vmSpecArray);

      processProtectionTask(groupTaskMor);
   }


   /**
    * The completion check and result getter passed here are specific to ProtectionTask;
    * processRemoveTask does the same for RemoveProtectionGroupTask.
    */
   private void processProtectionTask(ManagedObjectReference taskMor) {
      processTask(taskMor, ProtectionTask.class, task -> task.isComplete(), task -> task.getResult());
   }

   private void processRemoveTask(ManagedObjectReference taskMor) {
      processTask(taskMor, RemoveProtectionGroupTask.class, task -> task.isComplete(), task -> task.getResult());
   }

   /**
    * Keeps input order, so entry i is the local vCenter VM reference for vms[i]'s SRM id.
    */
   private ManagedObjectReference[] convertToVmMorefArray(ProtectedVm[] vms)
   {
      ManagedObjectReference[] vmMoRefArray = new ManagedObjectReference[vms.length];
      for (int i = 0; i < vms.length; i++) {
         vmMoRefArray[i] = (Util.createMoref(VirtualMachine.class, vms[i].getSrmId(), getLocalVcServer().getServerGuid()));
      }
      return vmMoRefArray;
   }

   /**
    * A new stub is created on every call from the SRM id; nothing is cached between methods.
    */
   private com.vmware.vim.binding.drextapi.ProtectionGroup getProtectionGroup()
   {
      IServer server = getLocalSrmServer();
      return server.createStub(com.vmware.vim.binding.drextapi.ProtectionGroup.class, this.getSrmId());
   }

   /**
    * Builds one property collector query for config.hardware.device of every VirtualMachine
    * reachable from the local vCenter's root folder, and returns the raw result keyed by VM
    * reference.
    */
   private PcResult getAllVirtualDevices() {
      PropertySpec virtualDevicesSpec = new PropertySpec(PCUtil.getTypeName("VirtualMachine"), false, new String[] {VIRTUAL_MACHINE.CONFIG_.HARDWARE_.DEVICE });

      ManagedObjectReference startingNode = ((CisVcServer)getLocalVcServer()).getServiceInstance().getContent().getRootFolder();

      ObjectSpecBuilder specBuilder = new ObjectSpecBuilder(startingNode, true);

      // childEntity steps into folder children. From a Datacenter the vmFolder hop reaches its VM
      // folder.
      TraversalSpecBuilder childrenTraversal = specBuilder.traverseTo("childEntity");
      TraversalSpecBuilder vdTraversal = childrenTraversal.traverseTo("Datacenter", "vmFolder", true);
      // These loops make the traversal recursive, so nested folders and datacenters inside folders
      // are also walked; without them only the first level would be searched.
      childrenTraversal.loopTo(childrenTraversal.getName());
      childrenTraversal.loopTo(vdTraversal.getName());
      vdTraversal.loopTo(childrenTraversal.getName());

      FilterSpec filterSpec = new FilterSpec(new PropertySpec[] { virtualDevicesSpec }, new ObjectSpec[] { specBuilder.build() }, true);

      return PCUtil.retrieveProperties(getLocalVcServer(), filterSpec);
   }
}
