/* Stand-in for the vmodl bindings: the references and facts the public API of a disaster-recovery server gives at its root. */
package com.vmware.vim.binding.drextapi;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;

public class ServiceInstanceContent extends DataObjectImpl {

   private AboutInfo about;
   @managedObjectType("com.vmware.vim.binding.drextapi.Protection")
   private ManagedObjectReference protection;
   @managedObjectType("com.vmware.vim.binding.drextapi.Recovery")
   private ManagedObjectReference recovery;
   @managedObjectType("com.vmware.vim.binding.drextapi.Storage")
   private ManagedObjectReference storage;
   @managedObjectType("com.vmware.vim.binding.drextapi.InventoryMapping")
   private ManagedObjectReference inventoryMapping;
   @managedObjectType("com.vmware.vim.binding.drextapi.IpSubnetMapper")
   private ManagedObjectReference ipSubnetMapper;
   @managedObjectType("com.vmware.vim.binding.drextapi.PlaceholderDatastoreManager")
   private ManagedObjectReference placeholderDatastoreManager;
   @managedObjectType("com.vmware.vim.binding.drextapi.vvol.VvolReplication")
   private ManagedObjectReference vvolReplication;

   public AboutInfo getAbout() {
      return about;
   }

   public void setAbout(AboutInfo about) {
      this.about = about;
   }

   public ManagedObjectReference getProtection() {
      return protection;
   }

   public void setProtection(ManagedObjectReference protection) {
      this.protection = protection;
   }

   public ManagedObjectReference getRecovery() {
      return recovery;
   }

   public void setRecovery(ManagedObjectReference recovery) {
      this.recovery = recovery;
   }

   public ManagedObjectReference getStorage() {
      return storage;
   }

   public void setStorage(ManagedObjectReference storage) {
      this.storage = storage;
   }

   public ManagedObjectReference getInventoryMapping() {
      return inventoryMapping;
   }

   public void setInventoryMapping(ManagedObjectReference inventoryMapping) {
      this.inventoryMapping = inventoryMapping;
   }

   public ManagedObjectReference getIpSubnetMapper() {
      return ipSubnetMapper;
   }

   public void setIpSubnetMapper(ManagedObjectReference ipSubnetMapper) {
      this.ipSubnetMapper = ipSubnetMapper;
   }

   public ManagedObjectReference getPlaceholderDatastoreManager() {
      return placeholderDatastoreManager;
   }

   public void setPlaceholderDatastoreManager(ManagedObjectReference placeholderDatastoreManager) {
      this.placeholderDatastoreManager = placeholderDatastoreManager;
   }

   public ManagedObjectReference getVvolReplication() {
      return vvolReplication;
   }

   public void setVvolReplication(ManagedObjectReference vvolReplication) {
      this.vvolReplication = vvolReplication;
   }
}
