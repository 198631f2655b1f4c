/* Stand-in for the vmodl bindings: a protection group in the public API of a disaster-recovery server. */
package com.vmware.vim.binding.drextapi;

import com.vmware.vim.binding.drextapi.fault.InvalidArgument;
import com.vmware.vim.binding.drextapi.fault.InvalidState;
import com.vmware.vim.binding.drextapi.fault.ReplicationProviderFault;
import com.vmware.vim.binding.drextapi.vvol.GroupDetails;
import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.fault.ConcurrentAccess;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidType;
import com.vmware.vim.binding.vmodl.fault.NotSupported;
import com.vmware.vim.binding.vmodl.managedObjectType;

public interface ProtectionGroup extends ManagedObject {

   Info getInfo();

   String getOperationalLocation();

   ProtectionState getProtectionState();

   boolean checkConfigured() throws NotSupported, InvalidState;

   @managedObjectType("com.vmware.vim.binding.drextapi.ProtectionGroupFolder")
   ManagedObjectReference getParentFolder();

   ProtectedVm[] listProtectedVms();

   @managedObjectType("com.vmware.vim.binding.vim.Datastore")
   ManagedObjectReference[] listProtectedDatastores();

   @managedObjectType("com.vmware.vim.binding.vim.VirtualMachine")
   ManagedObjectReference[] listAssociatedVms();

   @managedObjectType("com.vmware.vim.binding.drextapi.RecoveryPlan")
   ManagedObjectReference[] listRecoveryPlans();

   GroupDetails getVvolGroupDetails();

   PlaceholderVmInfo getPlaceholderVmInfo(ProtectedVm vm) throws InvalidArgument;

   VmProtectionInfo[] queryVmProtection(ManagedObjectReference[] vms) throws InvalidArgument;

   @managedObjectType("com.vmware.vim.binding.drextapi.ProtectionTask")
   ManagedObjectReference protectVms(VmProtectionSpec[] specs) throws InvalidArgument;

   @managedObjectType("com.vmware.vim.binding.drextapi.ProtectionTask")
   ManagedObjectReference unprotectVms(ManagedObjectReference[] vms) throws InvalidState, InvalidArgument;

   void addDatastores(ManagedObjectReference[] datastores) throws ReplicationProviderFault, NotSupported,
         ConcurrentAccess, InvalidState, InvalidArgument;

   void removeDatastores(ManagedObjectReference[] datastores) throws ReplicationProviderFault, NotSupported,
         ConcurrentAccess, InvalidState, InvalidArgument;

   void associateVms(ManagedObjectReference[] vms) throws InvalidState, ConcurrentAccess, InvalidArgument;

   void unassociateVms(ManagedObjectReference[] vms) throws InvalidState, ConcurrentAccess, InvalidArgument;

   @managedObjectType("com.vmware.vim.binding.drextapi.Task")
   ManagedObjectReference moveGroup(ManagedObjectReference folder) throws InvalidType,
         com.vmware.vim.binding.vmodl.fault.InvalidArgument;

   /** The replication types of groups (passed and returned by name). */
   enum ReplicationType {
      san,
      vr,
      vvol
   }

   /** Where a group is operated from (returned by name). */
   enum OperationalLocation {
      inProtectedSite,
      inRecoverySite
   }

   /** The states of a group; a protected virtual machine takes the state names of its group. */
   enum ProtectionState {
      ready,
      failedOver,
      recovered,
      shadowing,
      partiallyRecovered,
      recovering,
      testing
   }

   /** The name and replication type (a ReplicationType name) of a group. */
   public static class Info extends DataObjectImpl {

      public String name;
      public String type;

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public String getType() {
         return type;
      }

      public void setType(String type) {
         this.type = type;
      }
   }

   public static class ProtectedVm extends DataObjectImpl {

      public ManagedObjectReference vm;
      public String vmName;
      public ProtectionState state;
      public Exception[] faults;

      public ManagedObjectReference getVm() {
         return vm;
      }

      public void setVm(ManagedObjectReference vm) {
         this.vm = vm;
      }

      public String getVmName() {
         return vmName;
      }

      public void setVmName(String vmName) {
         this.vmName = vmName;
      }

      public ProtectionState getState() {
         return state;
      }

      public void setState(ProtectionState state) {
         this.state = state;
      }

      public Exception[] getFaults() {
         return faults;
      }

      public void setFaults(Exception[] faults) {
         this.faults = faults;
      }
   }

   public static class PlaceholderVmInfo extends DataObjectImpl {

      public Exception placeholderCreationFault;
      public boolean repairNeeded;

      public Exception getPlaceholderCreationFault() {
         return placeholderCreationFault;
      }

      public void setPlaceholderCreationFault(Exception placeholderCreationFault) {
         this.placeholderCreationFault = placeholderCreationFault;
      }

      public boolean isRepairNeeded() {
         return repairNeeded;
      }

      public void setRepairNeeded(boolean repairNeeded) {
         this.repairNeeded = repairNeeded;
      }
   }

   public static class VmProtectionInfo extends DataObjectImpl {

      public ManagedObjectReference vm;
      public ProtectionStatus status;

      public ManagedObjectReference getVm() {
         return vm;
      }

      public void setVm(ManagedObjectReference vm) {
         this.vm = vm;
      }

      public ProtectionStatus getStatus() {
         return status;
      }

      public void setStatus(ProtectionStatus status) {
         this.status = status;
      }

      public enum ProtectionStatus {
         canBeProtected,
         isProtected,
         needsConfiguration
      }
   }

   /** A virtual machine to protect; without a recovery spec the inventory mappings apply. */
   public static class VmProtectionSpec extends DataObjectImpl {

      public ManagedObjectReference vm;
      public VmRecoverySpec recoverySpec;

      public VmProtectionSpec() {
      }

      public VmProtectionSpec(ManagedObjectReference vm, VmRecoverySpec recoverySpec) {
         this.vm = vm;
         this.recoverySpec = recoverySpec;
      }

      public ManagedObjectReference getVm() {
         return vm;
      }

      public void setVm(ManagedObjectReference vm) {
         this.vm = vm;
      }

      public VmRecoverySpec getRecoverySpec() {
         return recoverySpec;
      }

      public void setRecoverySpec(VmRecoverySpec recoverySpec) {
         this.recoverySpec = recoverySpec;
      }
   }

   public static class VmRecoverySpec extends DataObjectImpl {

      public PlaceholderVmLocation placeholderVmLocation;
      public RecoveryLocationSettings recoveryLocationSettings;

      public VmRecoverySpec() {
      }

      public VmRecoverySpec(PlaceholderVmLocation placeholderVmLocation,
            RecoveryLocationSettings recoveryLocationSettings) {
         this.placeholderVmLocation = placeholderVmLocation;
         this.recoveryLocationSettings = recoveryLocationSettings;
      }

      public PlaceholderVmLocation getPlaceholderVmLocation() {
         return placeholderVmLocation;
      }

      public void setPlaceholderVmLocation(PlaceholderVmLocation placeholderVmLocation) {
         this.placeholderVmLocation = placeholderVmLocation;
      }

      public RecoveryLocationSettings getRecoveryLocationSettings() {
         return recoveryLocationSettings;
      }

      public void setRecoveryLocationSettings(RecoveryLocationSettings recoveryLocationSettings) {
         this.recoveryLocationSettings = recoveryLocationSettings;
      }
   }

   /** Where the placeholder of a virtual machine goes on the recovery site. */
   public static class PlaceholderVmLocation extends DataObjectImpl {

      public ManagedObjectReference folder;
      public ManagedObjectReference host;
      public ManagedObjectReference resourcePool;
      public ManagedObjectReference datastore;

      public PlaceholderVmLocation() {
      }

      public PlaceholderVmLocation(ManagedObjectReference folder, ManagedObjectReference host,
            ManagedObjectReference resourcePool, ManagedObjectReference datastore) {
         this.folder = folder;
         this.host = host;
         this.resourcePool = resourcePool;
         this.datastore = datastore;
      }

      public ManagedObjectReference getFolder() {
         return folder;
      }

      public void setFolder(ManagedObjectReference folder) {
         this.folder = folder;
      }

      public ManagedObjectReference getHost() {
         return host;
      }

      public void setHost(ManagedObjectReference host) {
         this.host = host;
      }

      public ManagedObjectReference getResourcePool() {
         return resourcePool;
      }

      public void setResourcePool(ManagedObjectReference resourcePool) {
         this.resourcePool = resourcePool;
      }

      public ManagedObjectReference getDatastore() {
         return datastore;
      }

      public void setDatastore(ManagedObjectReference datastore) {
         this.datastore = datastore;
      }
   }

   public static class RecoveryLocationSettings extends DataObjectImpl {

      public DeviceInfo[] protectedDevice;
      public DeviceInfo[] excludedDevice;
      public String changeVersion;

      public RecoveryLocationSettings() {
      }

      public RecoveryLocationSettings(DeviceInfo[] protectedDevice, DeviceInfo[] excludedDevice,
            String changeVersion) {
         this.protectedDevice = protectedDevice;
         this.excludedDevice = excludedDevice;
         this.changeVersion = changeVersion;
      }

      public DeviceInfo[] getProtectedDevice() {
         return protectedDevice;
      }

      public void setProtectedDevice(DeviceInfo[] protectedDevice) {
         this.protectedDevice = protectedDevice;
      }

      public DeviceInfo[] getExcludedDevice() {
         return excludedDevice;
      }

      public void setExcludedDevice(DeviceInfo[] excludedDevice) {
         this.excludedDevice = excludedDevice;
      }

      public String getChangeVersion() {
         return changeVersion;
      }

      public void setChangeVersion(String changeVersion) {
         this.changeVersion = changeVersion;
      }
   }

   /** A device of a protected virtual machine, by its device key. */
   public static class DeviceInfo extends DataObjectImpl {

      public int key;

      public DeviceInfo() {
      }

      public DeviceInfo(int key) {
         this.key = key;
      }

      public int getKey() {
         return key;
      }

      public void setKey(int key) {
         this.key = key;
      }
   }

   /** A network device and the recovery-site network it connects to. */
   public static class NetworkDeviceInfo extends DeviceInfo {

      public ManagedObjectReference network;

      public NetworkDeviceInfo() {
      }

      public NetworkDeviceInfo(int key, ManagedObjectReference network) {
         super(key);
         this.network = network;
      }

      public ManagedObjectReference getNetwork() {
         return network;
      }

      public void setNetwork(ManagedObjectReference network) {
         this.network = network;
      }
   }
}
