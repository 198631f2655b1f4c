/* Stand-in for the vmodl bindings: a protection group of the VMs of storage policies. */
package com.vmware.vim.binding.dr.replication;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.managedObjectType;
import com.vmware.vim.vmomi.core.Future;

public interface StorageProfileProtectionGroup extends ProtectionGroup {

   enum VmState {
      activeVm,
      disabledVm
   }

   Settings getSettings();

   Peer getPeer();

   ProtectionInfo getProtectionInfo();

   void queryPiggybackVms(Future<CgPiggybackInfo[]> result);

   /** Skipped VMs and consistency groups are left out of a recovery; removing tells whether the id was listed. */
   void addVmToSkip(String vmKey, Future<Void> result);

   void removeVmToSkip(String vmKey, Future<Boolean> result);

   void addCgToSkip(String cgId, Future<Void> result);

   void removeCgToSkip(String cgId, Future<Boolean> result);

   public static class Settings extends ProtectionGroup.Settings {

      public ProfileId[] storageProfile;
      public ReplicationProviderGroupSettingsEntry[] providerSettingsMap;

      public Settings() {
      }

      public ProfileId[] getStorageProfile() {
         return storageProfile;
      }

      public void setStorageProfile(ProfileId[] storageProfile) {
         this.storageProfile = storageProfile;
      }

      public ReplicationProviderGroupSettingsEntry[] getProviderSettingsMap() {
         return providerSettingsMap;
      }

      public void setProviderSettingsMap(ReplicationProviderGroupSettingsEntry[] providerSettingsMap) {
         this.providerSettingsMap = providerSettingsMap;
      }
   }

   /** The settings of one replication provider (the key) for the group. */
   public static class ReplicationProviderGroupSettingsEntry extends DataObjectImpl {

      public ManagedObjectReference key;
      public ReplicationProviderGroupSettings value;

      public ReplicationProviderGroupSettingsEntry() {
      }

      public ManagedObjectReference getKey() {
         return key;
      }

      public void setKey(ManagedObjectReference key) {
         this.key = key;
      }

      public ReplicationProviderGroupSettings getValue() {
         return value;
      }

      public void setValue(ReplicationProviderGroupSettings value) {
         this.value = value;
      }
   }

   public static class Peer extends ProtectionGroup.Peer {

      public ProtectionInfo protectionInfo;

      public Peer() {
      }

      public ProtectionInfo getProtectionInfo() {
         return protectionInfo;
      }

      public void setProtectionInfo(ProtectionInfo protectionInfo) {
         this.protectionInfo = protectionInfo;
      }
   }

   public static class ProtectionInfo extends DataObjectImpl {

      public VmInfo[] vmProtectionInfo;
      public ConsistencyGroupInfo[] consistencyGroupProtectionInfo;
      public StorageProfileInfo[] storageProfileProtectionInfo;
      public String[] vmsToSkip;
      public String[] cgsToSkip;

      public ProtectionInfo() {
      }

      public VmInfo[] getVmProtectionInfo() {
         return vmProtectionInfo;
      }

      public void setVmProtectionInfo(VmInfo[] vmProtectionInfo) {
         this.vmProtectionInfo = vmProtectionInfo;
      }

      public ConsistencyGroupInfo[] getConsistencyGroupProtectionInfo() {
         return consistencyGroupProtectionInfo;
      }

      public void setConsistencyGroupProtectionInfo(ConsistencyGroupInfo[] consistencyGroupProtectionInfo) {
         this.consistencyGroupProtectionInfo = consistencyGroupProtectionInfo;
      }

      public StorageProfileInfo[] getStorageProfileProtectionInfo() {
         return storageProfileProtectionInfo;
      }

      public void setStorageProfileProtectionInfo(StorageProfileInfo[] storageProfileProtectionInfo) {
         this.storageProfileProtectionInfo = storageProfileProtectionInfo;
      }

      public String[] getVmsToSkip() {
         return vmsToSkip;
      }

      public void setVmsToSkip(String[] vmsToSkip) {
         this.vmsToSkip = vmsToSkip;
      }

      public String[] getCgsToSkip() {
         return cgsToSkip;
      }

      public void setCgsToSkip(String[] cgsToSkip) {
         this.cgsToSkip = cgsToSkip;
      }
   }

   public static class VmInfo extends DataObjectImpl {

      public String key;
      @managedObjectType("com.vmware.vim.binding.vim.VirtualMachine")
      public ManagedObjectReference vcMoRef;
      public String name;
      public String storageProfile;
      public String consistencyGroup;
      public VmState state;
      public ReplicationProviderVmDetails providerDetails;
      public MethodFault[] warning;
      public MethodFault[] error;

      public VmInfo() {
      }

      public String getKey() {
         return key;
      }

      public void setKey(String key) {
         this.key = key;
      }

      public ManagedObjectReference getVcMoRef() {
         return vcMoRef;
      }

      public void setVcMoRef(ManagedObjectReference vcMoRef) {
         this.vcMoRef = vcMoRef;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public String getStorageProfile() {
         return storageProfile;
      }

      public void setStorageProfile(String storageProfile) {
         this.storageProfile = storageProfile;
      }

      public String getConsistencyGroup() {
         return consistencyGroup;
      }

      public void setConsistencyGroup(String consistencyGroup) {
         this.consistencyGroup = consistencyGroup;
      }

      public VmState getState() {
         return state;
      }

      public void setState(VmState state) {
         this.state = state;
      }

      public ReplicationProviderVmDetails getProviderDetails() {
         return providerDetails;
      }

      public void setProviderDetails(ReplicationProviderVmDetails providerDetails) {
         this.providerDetails = providerDetails;
      }

      public MethodFault[] getWarning() {
         return warning;
      }

      public void setWarning(MethodFault[] warning) {
         this.warning = warning;
      }

      public MethodFault[] getError() {
         return error;
      }

      public void setError(MethodFault[] error) {
         this.error = error;
      }
   }

   public static class ConsistencyGroupInfo extends DataObjectImpl {

      public String key;
      public String name;
      public String[] storageProfile;
      public ReplicationProviderCgDetails providerDetails;
      public MethodFault[] warning;
      public MethodFault[] error;

      public ConsistencyGroupInfo() {
      }

      public String getKey() {
         return key;
      }

      public void setKey(String key) {
         this.key = key;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public String[] getStorageProfile() {
         return storageProfile;
      }

      public void setStorageProfile(String[] storageProfile) {
         this.storageProfile = storageProfile;
      }

      public ReplicationProviderCgDetails getProviderDetails() {
         return providerDetails;
      }

      public void setProviderDetails(ReplicationProviderCgDetails providerDetails) {
         this.providerDetails = providerDetails;
      }

      public MethodFault[] getWarning() {
         return warning;
      }

      public void setWarning(MethodFault[] warning) {
         this.warning = warning;
      }

      public MethodFault[] getError() {
         return error;
      }

      public void setError(MethodFault[] error) {
         this.error = error;
      }
   }

   public static class StorageProfileInfo extends DataObjectImpl {

      public String key;
      public String name;
      public MethodFault[] warning;
      public MethodFault[] error;

      public StorageProfileInfo() {
      }

      public String getKey() {
         return key;
      }

      public void setKey(String key) {
         this.key = key;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public MethodFault[] getWarning() {
         return warning;
      }

      public void setWarning(MethodFault[] warning) {
         this.warning = warning;
      }

      public MethodFault[] getError() {
         return error;
      }

      public void setError(MethodFault[] error) {
         this.error = error;
      }
   }

   /** The VMs that ride along with a consistency group without being protected by the group. */
   public static class CgPiggybackInfo extends DataObjectImpl {

      public String cgId;
      public PiggybackVmInfo[] piggybackVms;
      public MethodFault error;

      public CgPiggybackInfo() {
      }

      public String getCgId() {
         return cgId;
      }

      public void setCgId(String cgId) {
         this.cgId = cgId;
      }

      public PiggybackVmInfo[] getPiggybackVms() {
         return piggybackVms;
      }

      public void setPiggybackVms(PiggybackVmInfo[] piggybackVms) {
         this.piggybackVms = piggybackVms;
      }

      public MethodFault getError() {
         return error;
      }

      public void setError(MethodFault error) {
         this.error = error;
      }
   }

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

   public static class ReplicationProviderCgDetails extends DataObjectImpl {

      public Boolean vmMigrationSupported;

      public ReplicationProviderCgDetails() {
      }

      public Boolean getVmMigrationSupported() {
         return vmMigrationSupported;
      }

      public void setVmMigrationSupported(Boolean vmMigrationSupported) {
         this.vmMigrationSupported = vmMigrationSupported;
      }
   }
}
