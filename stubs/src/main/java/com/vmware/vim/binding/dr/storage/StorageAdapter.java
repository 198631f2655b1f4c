/* Stand-in for the vmodl bindings: a storage replication adapter installed on a disaster-recovery server. */
package com.vmware.vim.binding.dr.storage;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.managedObjectType;
import com.vmware.vim.vmomi.core.Future;

public interface StorageAdapter extends ManagedObject {

   public static class Info extends DataObjectImpl {

      public LocalizableString name;
      public LocalizableString vendor;
      public String uuid;
      public String version;
      public String helpUrl;
      public String installPath;

      public Info() {
      }

      public LocalizableString getName() {
         return name;
      }

      public void setName(LocalizableString name) {
         this.name = name;
      }

      public LocalizableString getVendor() {
         return vendor;
      }

      public void setVendor(LocalizableString vendor) {
         this.vendor = vendor;
      }

      public String getUuid() {
         return uuid;
      }

      public void setUuid(String uuid) {
         this.uuid = uuid;
      }

      public String getVersion() {
         return version;
      }

      public void setVersion(String version) {
         this.version = version;
      }

      public String getHelpUrl() {
         return helpUrl;
      }

      public void setHelpUrl(String helpUrl) {
         this.helpUrl = helpUrl;
      }

      public String getInstallPath() {
         return installPath;
      }

      public void setInstallPath(String installPath) {
         this.installPath = installPath;
      }
   }

   public static class Features extends DataObjectImpl {

      private boolean stretchedStorageSupport;

      public Features() {
      }

      public boolean isStretchedStorageSupport() {
         return stretchedStorageSupport;
      }

      public void setStretchedStorageSupport(boolean stretchedStorageSupport) {
         this.stretchedStorageSupport = stretchedStorageSupport;
      }
   }

   public static class Peer extends DataObjectImpl {

      @managedObjectType("com.vmware.vim.binding.dr.storage.StorageAdapter")
      public ManagedObjectReference adapter;
      public String version;
      public MethodFault reloadFault;

      public Peer() {
      }

      public ManagedObjectReference getAdapter() {
         return adapter;
      }

      public void setAdapter(ManagedObjectReference adapter) {
         this.adapter = adapter;
      }

      public String getVersion() {
         return version;
      }

      public void setVersion(String version) {
         this.version = version;
      }

      public MethodFault getReloadFault() {
         return reloadFault;
      }

      public void setReloadFault(MethodFault reloadFault) {
         this.reloadFault = reloadFault;
      }
   }

   public static class ArrayModel extends DataObjectImpl {

      private String name;

      public ArrayModel() {
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }
   }

   public static class ReplicationSoftware extends DataObjectImpl {

      public String name;
      public String version;

      public ReplicationSoftware() {
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public String getVersion() {
         return version;
      }

      public void setVersion(String version) {
         this.version = version;
      }
   }

   Info getInfo();

   Features getFeatures();

   Peer[] getPeer();

   ArrayModel[] getArrayModel();

   ReplicationSoftware[] getReplicationSoftware();

   void getConnectionPrompt(Future<AdapterConnectionPrompt[]> result);
}
