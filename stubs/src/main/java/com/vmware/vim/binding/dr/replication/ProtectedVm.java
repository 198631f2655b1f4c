/* Stand-in for the vmodl bindings: a virtual machine protected by a group. */
package com.vmware.vim.binding.dr.replication;

import com.vmware.vim.binding.dr.vimext.DeviceInfo;
import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.managedObjectType;
import com.vmware.vim.vmomi.core.Future;

public interface ProtectedVm extends ManagedObject {

   /** A protected VM takes the state names of its group, see {@link ProtectionGroup.State}. */
   enum State {
      active,
      deactivating,
      partiallyDeactivated,
      deactivated,
      reprotectBegun,
      reversedReplication,
      reprotectedSource,
      shadowing,
      recovering,
      partiallyRecovered,
      recovered,
      startingTest,
      testing,
      finishingTest,
      reprotectedDest,
      reversingReplication,
      partiallyReversedReplication
   }

   State getState();

   /** The identity the recovery plans know the VM by, the same at both sites. */
   String getDrVmIdentity();

   Peer getPeer();

   VmInfo getVmInfo();

   ProductionVmInfo getProductionVmInfo();

   PlaceholderVmInfo getPlaceholderVmInfo();

   RecoveryLocationDetails getRecoveryLocationDetails();

   RecoveryLocationSettings getRecoveryLocationSettings();

   /** The results of the mutators are their tasks. */
   void reconfigureRecoveryLocationSettings(RecoveryLocationSettings settings, Future<ManagedObjectReference> result);

   void repairPlaceholder(ManagedObjectReference host, ManagedObjectReference resourcePool,
         ManagedObjectReference scratchDatastore, ManagedObjectReference folder, Future<ManagedObjectReference> result);

   /** The protected VM of the paired site that matches this one. */
   public static class Peer extends DataObjectImpl {

      @managedObjectType("com.vmware.vim.binding.dr.replication.ProtectedVm")
      public ManagedObjectReference protectedVm;
      public ReplicationProviderVmDetails providerDetails;

      public Peer() {
      }

      public ManagedObjectReference getProtectedVm() {
         return protectedVm;
      }

      public void setProtectedVm(ManagedObjectReference protectedVm) {
         this.protectedVm = protectedVm;
      }

      public ReplicationProviderVmDetails getProviderDetails() {
         return providerDetails;
      }

      public void setProviderDetails(ReplicationProviderVmDetails providerDetails) {
         this.providerDetails = providerDetails;
      }
   }

   /** The production VM as the group sees it. */
   public static class VmInfo extends DataObjectImpl {

      @managedObjectType("com.vmware.vim.binding.vim.VirtualMachine")
      public ManagedObjectReference vm;
      public String name;
      public String instanceUuid;
      public boolean productionVmInvalid;
      public MethodFault productionVmFault;
      public VirtualDevice[] replicableDevice;

      public VmInfo() {
      }

      public ManagedObjectReference getVm() {
         return vm;
      }

      public void setVm(ManagedObjectReference vm) {
         this.vm = vm;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public String getInstanceUuid() {
         return instanceUuid;
      }

      public void setInstanceUuid(String instanceUuid) {
         this.instanceUuid = instanceUuid;
      }

      public boolean isProductionVmInvalid() {
         return productionVmInvalid;
      }

      public void setProductionVmInvalid(boolean productionVmInvalid) {
         this.productionVmInvalid = productionVmInvalid;
      }

      public MethodFault getProductionVmFault() {
         return productionVmFault;
      }

      public void setProductionVmFault(MethodFault productionVmFault) {
         this.productionVmFault = productionVmFault;
      }

      public VirtualDevice[] getReplicableDevice() {
         return replicableDevice;
      }

      public void setReplicableDevice(VirtualDevice[] replicableDevice) {
         this.replicableDevice = replicableDevice;
      }
   }

   public static class ProductionVmInfo extends DataObjectImpl {

      public boolean template;
      public String guestId;

      public ProductionVmInfo() {
      }

      public boolean isTemplate() {
         return template;
      }

      public void setTemplate(boolean template) {
         this.template = template;
      }

      public String getGuestId() {
         return guestId;
      }

      public void setGuestId(String guestId) {
         this.guestId = guestId;
      }
   }

   /** Where the placeholder VM of the recovery site stands, and what went wrong with it. */
   public static class PlaceholderVmInfo extends DataObjectImpl {

      @managedObjectType("com.vmware.vim.binding.vim.VirtualMachine")
      public ManagedObjectReference vm;
      @managedObjectType("com.vmware.vim.binding.vim.Datacenter")
      public ManagedObjectReference datacenter;
      @managedObjectType("com.vmware.vim.binding.vim.Folder")
      public ManagedObjectReference folder;
      @managedObjectType("com.vmware.vim.binding.vim.ResourcePool")
      public ManagedObjectReference resourcePool;
      @managedObjectType("com.vmware.vim.binding.vim.ComputeResource")
      public ManagedObjectReference computeResource;
      @managedObjectType("com.vmware.vim.binding.vim.HostSystem")
      public ManagedObjectReference host;
      public boolean repairNeeded;
      public MethodFault placeholderCreationFault;

      public PlaceholderVmInfo() {
      }

      public ManagedObjectReference getVm() {
         return vm;
      }

      public void setVm(ManagedObjectReference vm) {
         this.vm = vm;
      }

      public ManagedObjectReference getDatacenter() {
         return datacenter;
      }

      public void setDatacenter(ManagedObjectReference datacenter) {
         this.datacenter = datacenter;
      }

      public ManagedObjectReference getFolder() {
         return folder;
      }

      public void setFolder(ManagedObjectReference folder) {
         this.folder = folder;
      }

      public ManagedObjectReference getResourcePool() {
         return resourcePool;
      }

      public void setResourcePool(ManagedObjectReference resourcePool) {
         this.resourcePool = resourcePool;
      }

      public ManagedObjectReference getComputeResource() {
         return computeResource;
      }

      public void setComputeResource(ManagedObjectReference computeResource) {
         this.computeResource = computeResource;
      }

      public ManagedObjectReference getHost() {
         return host;
      }

      public void setHost(ManagedObjectReference host) {
         this.host = host;
      }

      public boolean isRepairNeeded() {
         return repairNeeded;
      }

      public void setRepairNeeded(boolean repairNeeded) {
         this.repairNeeded = repairNeeded;
      }

      public MethodFault getPlaceholderCreationFault() {
         return placeholderCreationFault;
      }

      public void setPlaceholderCreationFault(MethodFault placeholderCreationFault) {
         this.placeholderCreationFault = placeholderCreationFault;
      }
   }

   public static class RecoveryLocationDetails extends DataObjectImpl {

      public DeviceInfo[] protectedDevice;
      public int[] unresolvedDeviceKey;

      public RecoveryLocationDetails() {
      }

      public DeviceInfo[] getProtectedDevice() {
         return protectedDevice;
      }

      public void setProtectedDevice(DeviceInfo[] protectedDevice) {
         this.protectedDevice = protectedDevice;
      }

      public int[] getUnresolvedDeviceKey() {
         return unresolvedDeviceKey;
      }

      public void setUnresolvedDeviceKey(int[] unresolvedDeviceKey) {
         this.unresolvedDeviceKey = unresolvedDeviceKey;
      }
   }

   public static class RecoveryLocationSettings extends DataObjectImpl {

      public String changeVersion;
      public DeviceInfo[] protectedDevice;
      public int[] excludedDeviceKey;

      public RecoveryLocationSettings() {
      }

      public String getChangeVersion() {
         return changeVersion;
      }

      public void setChangeVersion(String changeVersion) {
         this.changeVersion = changeVersion;
      }

      public DeviceInfo[] getProtectedDevice() {
         return protectedDevice;
      }

      public void setProtectedDevice(DeviceInfo[] protectedDevice) {
         this.protectedDevice = protectedDevice;
      }

      public int[] getExcludedDeviceKey() {
         return excludedDeviceKey;
      }

      public void setExcludedDeviceKey(int[] excludedDeviceKey) {
         this.excludedDeviceKey = excludedDeviceKey;
      }
   }

   public static class ProtectionSettings extends DataObjectImpl {

      public String changeVersion;

      public ProtectionSettings() {
      }

      public String getChangeVersion() {
         return changeVersion;
      }

      public void setChangeVersion(String changeVersion) {
         this.changeVersion = changeVersion;
      }
   }

   /** The base of what a replication provider tells about a protected VM. */
   public static class ReplicationProviderVmDetails extends DataObjectImpl {

      public Boolean migrationSupported;

      public ReplicationProviderVmDetails() {
      }

      public Boolean getMigrationSupported() {
         return migrationSupported;
      }

      public void setMigrationSupported(Boolean migrationSupported) {
         this.migrationSupported = migrationSupported;
      }
   }
}
