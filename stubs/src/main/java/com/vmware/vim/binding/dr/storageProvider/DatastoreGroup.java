/* Stand-in for the vmodl bindings: datastores and raw disk mappings that must be protected together, with the VMs on them. */
package com.vmware.vim.binding.dr.storageProvider;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;

public class DatastoreGroup extends DataObjectImpl {

   public static class VmInfo extends DataObjectImpl {

      @managedObjectType("com.vmware.vim.binding.vim.VirtualMachine")
      public ManagedObjectReference vm;
      @managedObjectType("com.vmware.vim.binding.vim.Datastore")
      public ManagedObjectReference[] datastore;

      public VmInfo() {
      }

      public ManagedObjectReference getVm() {
         return vm;
      }

      public void setVm(ManagedObjectReference vm) {
         this.vm = vm;
      }

      public ManagedObjectReference[] getDatastore() {
         return datastore;
      }

      public void setDatastore(ManagedObjectReference[] datastore) {
         this.datastore = datastore;
      }
   }

   public static class RdmKey extends DataObjectImpl {

      public String key;
      @managedObjectType("com.vmware.vim.binding.vim.VirtualMachine")
      public ManagedObjectReference vm;
      public int deviceKey;

      public RdmKey() {
      }

      public String getKey() {
         return key;
      }

      public void setKey(String key) {
         this.key = key;
      }

      public ManagedObjectReference getVm() {
         return vm;
      }

      public void setVm(ManagedObjectReference vm) {
         this.vm = vm;
      }

      public int getDeviceKey() {
         return deviceKey;
      }

      public void setDeviceKey(int deviceKey) {
         this.deviceKey = deviceKey;
      }
   }

   public String key;
   @managedObjectType("com.vmware.vim.binding.dr.storage.ReplicatedArrayPair")
   public ManagedObjectReference array;
   public DatastoreGroupStatus status;
   @managedObjectType("com.vmware.vim.binding.vim.Datastore")
   public ManagedObjectReference[] datastore;
   public DatastoreGroup.VmInfo[] vm;
   public DatastoreGroup.RdmKey[] rdm;
   @managedObjectType("com.vmware.vim.binding.dr.replication.VmProtectionGroup")
   public ManagedObjectReference[] protectionGroup;

   public DatastoreGroup() {
   }

   public String getKey() {
      return key;
   }

   public void setKey(String key) {
      this.key = key;
   }

   public ManagedObjectReference getArray() {
      return array;
   }

   public void setArray(ManagedObjectReference array) {
      this.array = array;
   }

   public DatastoreGroupStatus getStatus() {
      return status;
   }

   public void setStatus(DatastoreGroupStatus status) {
      this.status = status;
   }

   public ManagedObjectReference[] getDatastore() {
      return datastore;
   }

   public void setDatastore(ManagedObjectReference[] datastore) {
      this.datastore = datastore;
   }

   public DatastoreGroup.VmInfo[] getVm() {
      return vm;
   }

   public void setVm(DatastoreGroup.VmInfo[] vm) {
      this.vm = vm;
   }

   public DatastoreGroup.RdmKey[] getRdm() {
      return rdm;
   }

   public void setRdm(DatastoreGroup.RdmKey[] rdm) {
      this.rdm = rdm;
   }

   public ManagedObjectReference[] getProtectionGroup() {
      return protectionGroup;
   }

   public void setProtectionGroup(ManagedObjectReference[] protectionGroup) {
      this.protectionGroup = protectionGroup;
   }
}
