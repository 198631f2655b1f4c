/* Stand-in for the vmodl bindings: a protection group of VMs (array-based, host-based or vVol replication). */
package com.vmware.vim.binding.dr.replication;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.managedObjectType;
import com.vmware.vim.vmomi.core.Future;

public interface VmProtectionGroup extends ProtectionGroup {

   Settings getSettings();

   Peer getPeer();

   @managedObjectType("com.vmware.vim.binding.vmodl.ManagedObject")
   ManagedObjectReference getProvider();

   ReplicationProviderGroupDetails getProviderDetails();

   @managedObjectType("com.vmware.vim.binding.dr.replication.ProtectedVm")
   ManagedObjectReference[] getProtectedVm();

   ProtectedVmTask[] getProtectVmsTaskList();

   ProtectedVmTask[] getUnprotectVmsTaskList();

   ProtectedVmTask[] getRepairVmsTaskList();

   void getSettings(Future<Settings> result);

   /** The results of reconfigure and queryVmMirrorOptions are tasks. */
   void reconfigure(Settings settings, Future<ManagedObjectReference> result);

   void protectVms(VmProtectionSpec[] specs, Future<VmTask[]> result);

   void unprotectVms(ManagedObjectReference[] vms, Future<ProtectedVmTask[]> result);

   void queryProtectionData(QueryProtectionDataSpec spec, Future<GroupProtectionData> result);

   /** The task ends with one {@link VmMirrorOptionResult} per VM. */
   void queryVmMirrorOptions(ManagedObjectReference[] vms, Future<ManagedObjectReference> result);

   public static class Settings extends ProtectionGroup.Settings {

      public ReplicationProviderGroupSettings providerSettings;

      public Settings() {
      }

      public ReplicationProviderGroupSettings getProviderSettings() {
         return providerSettings;
      }

      public void setProviderSettings(ReplicationProviderGroupSettings providerSettings) {
         this.providerSettings = providerSettings;
      }
   }

   public static class Peer extends ProtectionGroup.Peer {

      @managedObjectType("com.vmware.vim.binding.dr.site.RemoteSite")
      public ManagedObjectReference site;
      public ReplicationProviderGroupDetails providerDetails;
      public Integer protectVmsTaskCount;
      public Integer unprotectVmsTaskCount;
      public Integer repairVmsTaskCount;

      public Peer() {
      }

      public ManagedObjectReference getSite() {
         return site;
      }

      public void setSite(ManagedObjectReference site) {
         this.site = site;
      }

      public ReplicationProviderGroupDetails getProviderDetails() {
         return providerDetails;
      }

      public void setProviderDetails(ReplicationProviderGroupDetails providerDetails) {
         this.providerDetails = providerDetails;
      }

      public Integer getProtectVmsTaskCount() {
         return protectVmsTaskCount;
      }

      public void setProtectVmsTaskCount(Integer protectVmsTaskCount) {
         this.protectVmsTaskCount = protectVmsTaskCount;
      }

      public Integer getUnprotectVmsTaskCount() {
         return unprotectVmsTaskCount;
      }

      public void setUnprotectVmsTaskCount(Integer unprotectVmsTaskCount) {
         this.unprotectVmsTaskCount = unprotectVmsTaskCount;
      }

      public Integer getRepairVmsTaskCount() {
         return repairVmsTaskCount;
      }

      public void setRepairVmsTaskCount(Integer repairVmsTaskCount) {
         this.repairVmsTaskCount = repairVmsTaskCount;
      }
   }

   /** A running protection task of a production VM. */
   public static class VmTask extends DynamicData {

      @managedObjectType("com.vmware.vim.binding.vim.VirtualMachine")
      public ManagedObjectReference key;
      @managedObjectType("com.vmware.vim.binding.vim.Task")
      public ManagedObjectReference task;

      public VmTask() {
      }

      public ManagedObjectReference getKey() {
         return key;
      }

      public void setKey(ManagedObjectReference key) {
         this.key = key;
      }

      public ManagedObjectReference getTask() {
         return task;
      }

      public void setTask(ManagedObjectReference task) {
         this.task = task;
      }
   }

   /** A running task of a protected VM. */
   public static class ProtectedVmTask extends DynamicData {

      @managedObjectType("com.vmware.vim.binding.dr.replication.ProtectedVm")
      public ManagedObjectReference key;
      @managedObjectType("com.vmware.vim.binding.vim.Task")
      public ManagedObjectReference task;

      public ProtectedVmTask() {
      }

      public ManagedObjectReference getKey() {
         return key;
      }

      public void setKey(ManagedObjectReference key) {
         this.key = key;
      }

      public ManagedObjectReference getTask() {
         return task;
      }

      public void setTask(ManagedObjectReference task) {
         this.task = task;
      }
   }

   public static class PlaceholderVmLocation extends DataObjectImpl {

      @managedObjectType("com.vmware.vim.binding.vim.Folder")
      public ManagedObjectReference folder;
      @managedObjectType("com.vmware.vim.binding.vim.ResourcePool")
      public ManagedObjectReference resourcePool;
      @managedObjectType("com.vmware.vim.binding.vim.HostSystem")
      public ManagedObjectReference hostSystem;
      @managedObjectType("com.vmware.vim.binding.vim.Datastore")
      public ManagedObjectReference scratchDatastore;

      public PlaceholderVmLocation() {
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

      public ManagedObjectReference getHostSystem() {
         return hostSystem;
      }

      public void setHostSystem(ManagedObjectReference hostSystem) {
         this.hostSystem = hostSystem;
      }

      public ManagedObjectReference getScratchDatastore() {
         return scratchDatastore;
      }

      public void setScratchDatastore(ManagedObjectReference scratchDatastore) {
         this.scratchDatastore = scratchDatastore;
      }
   }

   public static class VmRecoverySpec extends DataObjectImpl {

      public PlaceholderVmLocation placeholderVmLocation;
      public ProtectedVm.RecoveryLocationSettings recoveryLocationSettings;

      public VmRecoverySpec() {
      }

      public PlaceholderVmLocation getPlaceholderVmLocation() {
         return placeholderVmLocation;
      }

      public void setPlaceholderVmLocation(PlaceholderVmLocation placeholderVmLocation) {
         this.placeholderVmLocation = placeholderVmLocation;
      }

      public ProtectedVm.RecoveryLocationSettings getRecoveryLocationSettings() {
         return recoveryLocationSettings;
      }

      public void setRecoveryLocationSettings(ProtectedVm.RecoveryLocationSettings recoveryLocationSettings) {
         this.recoveryLocationSettings = recoveryLocationSettings;
      }
   }

   public static class VmProtectionSpec extends DataObjectImpl {

      @managedObjectType("com.vmware.vim.binding.vim.VirtualMachine")
      public ManagedObjectReference vm;
      public ProtectedVm.ProtectionSettings protectionSettings;
      public VmRecoverySpec recoverySpec;

      public VmProtectionSpec() {
      }

      public ManagedObjectReference getVm() {
         return vm;
      }

      public void setVm(ManagedObjectReference vm) {
         this.vm = vm;
      }

      public ProtectedVm.ProtectionSettings getProtectionSettings() {
         return protectionSettings;
      }

      public void setProtectionSettings(ProtectedVm.ProtectionSettings protectionSettings) {
         this.protectionSettings = protectionSettings;
      }

      public VmRecoverySpec getRecoverySpec() {
         return recoverySpec;
      }

      public void setRecoverySpec(VmRecoverySpec recoverySpec) {
         this.recoverySpec = recoverySpec;
      }
   }

   /** Either all protected VMs or the given ones. */
   public static class QueryProtectionDataSpec extends DataObjectImpl {

      public Boolean allProtectedVms;
      public ManagedObjectReference[] protectedVms;

      public QueryProtectionDataSpec() {
      }

      public Boolean getAllProtectedVms() {
         return allProtectedVms;
      }

      public void setAllProtectedVms(Boolean allProtectedVms) {
         this.allProtectedVms = allProtectedVms;
      }

      public ManagedObjectReference[] getProtectedVms() {
         return protectedVms;
      }

      public void setProtectedVms(ManagedObjectReference[] protectedVms) {
         this.protectedVms = protectedVms;
      }
   }

   public static class VmProtectionData extends DataObjectImpl {

      @managedObjectType("com.vmware.vim.binding.dr.replication.ProtectedVm")
      public ManagedObjectReference key;
      public ProtectedVm.Peer peer;
      public ProtectedVm.ReplicationProviderVmDetails providerDetails;
      public ProtectedVm.VmInfo vmInfo;
      public ProtectedVm.ProductionVmInfo productionVmInfo;
      public ProtectedVm.PlaceholderVmInfo placeholderVmInfo;
      public ProtectedVm.RecoveryLocationDetails recoveryLocationDetails;

      public VmProtectionData() {
      }

      public ManagedObjectReference getKey() {
         return key;
      }

      public void setKey(ManagedObjectReference key) {
         this.key = key;
      }

      public ProtectedVm.Peer getPeer() {
         return peer;
      }

      public void setPeer(ProtectedVm.Peer peer) {
         this.peer = peer;
      }

      public ProtectedVm.ReplicationProviderVmDetails getProviderDetails() {
         return providerDetails;
      }

      public void setProviderDetails(ProtectedVm.ReplicationProviderVmDetails providerDetails) {
         this.providerDetails = providerDetails;
      }

      public ProtectedVm.VmInfo getVmInfo() {
         return vmInfo;
      }

      public void setVmInfo(ProtectedVm.VmInfo vmInfo) {
         this.vmInfo = vmInfo;
      }

      public ProtectedVm.ProductionVmInfo getProductionVmInfo() {
         return productionVmInfo;
      }

      public void setProductionVmInfo(ProtectedVm.ProductionVmInfo productionVmInfo) {
         this.productionVmInfo = productionVmInfo;
      }

      public ProtectedVm.PlaceholderVmInfo getPlaceholderVmInfo() {
         return placeholderVmInfo;
      }

      public void setPlaceholderVmInfo(ProtectedVm.PlaceholderVmInfo placeholderVmInfo) {
         this.placeholderVmInfo = placeholderVmInfo;
      }

      public ProtectedVm.RecoveryLocationDetails getRecoveryLocationDetails() {
         return recoveryLocationDetails;
      }

      public void setRecoveryLocationDetails(ProtectedVm.RecoveryLocationDetails recoveryLocationDetails) {
         this.recoveryLocationDetails = recoveryLocationDetails;
      }
   }

   public static class GroupProtectionData extends DataObjectImpl {

      public State state;
      public Peer peer;
      public ReplicationProviderGroupDetails providerDetails;
      public ProtectedVmTask[] protectVmsTaskList;
      public ProtectedVmTask[] unprotectVmsTaskList;
      public ProtectedVmTask[] repairVmsTaskList;
      public VmProtectionData[] protectedVmData;

      public GroupProtectionData() {
      }

      public State getState() {
         return state;
      }

      public void setState(State state) {
         this.state = state;
      }

      public Peer getPeer() {
         return peer;
      }

      public void setPeer(Peer peer) {
         this.peer = peer;
      }

      public ReplicationProviderGroupDetails getProviderDetails() {
         return providerDetails;
      }

      public void setProviderDetails(ReplicationProviderGroupDetails providerDetails) {
         this.providerDetails = providerDetails;
      }

      public ProtectedVmTask[] getProtectVmsTaskList() {
         return protectVmsTaskList;
      }

      public void setProtectVmsTaskList(ProtectedVmTask[] protectVmsTaskList) {
         this.protectVmsTaskList = protectVmsTaskList;
      }

      public ProtectedVmTask[] getUnprotectVmsTaskList() {
         return unprotectVmsTaskList;
      }

      public void setUnprotectVmsTaskList(ProtectedVmTask[] unprotectVmsTaskList) {
         this.unprotectVmsTaskList = unprotectVmsTaskList;
      }

      public ProtectedVmTask[] getRepairVmsTaskList() {
         return repairVmsTaskList;
      }

      public void setRepairVmsTaskList(ProtectedVmTask[] repairVmsTaskList) {
         this.repairVmsTaskList = repairVmsTaskList;
      }

      public VmProtectionData[] getProtectedVmData() {
         return protectedVmData;
      }

      public void setProtectedVmData(VmProtectionData[] protectedVmData) {
         this.protectedVmData = protectedVmData;
      }
   }

   /** How each device of a VM would be mirrored on the recovery site. */
   public static class VmMirrorOption extends DataObjectImpl {

      public String name;
      public boolean template;
      public MirrorDeviceOption[] mirrorDevices;

      public VmMirrorOption() {
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public boolean isTemplate() {
         return template;
      }

      public void setTemplate(boolean template) {
         this.template = template;
      }

      public MirrorDeviceOption[] getMirrorDevices() {
         return mirrorDevices;
      }

      public void setMirrorDevices(MirrorDeviceOption[] mirrorDevices) {
         this.mirrorDevices = mirrorDevices;
      }

      public static class MirrorDeviceOption extends DataObjectImpl {

         public int key;
         public String label;
         public BoolOption option;

         public MirrorDeviceOption() {
         }

         public int getKey() {
            return key;
         }

         public void setKey(int key) {
            this.key = key;
         }

         public String getLabel() {
            return label;
         }

         public void setLabel(String label) {
            this.label = label;
         }

         public BoolOption getOption() {
            return option;
         }

         public void setOption(BoolOption option) {
            this.option = option;
         }
      }

      /** Whether the device is mirrored by default, and whether the user may choose otherwise. */
      public static class BoolOption extends DataObjectImpl {

         public boolean defaultValue;
         public boolean selectable;

         public BoolOption() {
         }

         public boolean isDefaultValue() {
            return defaultValue;
         }

         public void setDefaultValue(boolean defaultValue) {
            this.defaultValue = defaultValue;
         }

         public boolean isSelectable() {
            return selectable;
         }

         public void setSelectable(boolean selectable) {
            this.selectable = selectable;
         }
      }
   }

   public static class VmMirrorOptionResult extends DataObjectImpl {

      @managedObjectType("com.vmware.vim.binding.vim.VirtualMachine")
      public ManagedObjectReference key;
      public VmMirrorOption value;
      public MethodFault[] faults;

      public VmMirrorOptionResult() {
      }

      public ManagedObjectReference getKey() {
         return key;
      }

      public void setKey(ManagedObjectReference key) {
         this.key = key;
      }

      public VmMirrorOption getValue() {
         return value;
      }

      public void setValue(VmMirrorOption value) {
         this.value = value;
      }

      public MethodFault[] getFaults() {
         return faults;
      }

      public void setFaults(MethodFault[] faults) {
         this.faults = faults;
      }
   }
}
