/* Stand-in for the vmodl bindings: how a replicated datastore is recovered. */
package com.vmware.vim.binding.dr.storageProvider;

import com.vmware.vim.binding.dr.storage.ProtectedDatastoreInfo;
import com.vmware.vim.binding.dr.storage.ResourcePoolInfo;
import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;

public class DatastoreRecoverySpec extends DataObjectImpl {

   @managedObjectType("com.vmware.vim.binding.vim.Datastore")
   private ManagedObjectReference[] protectedDatastore;
   private String protectedName;
   private String protectedUrl;
   private String protectedMountPath;
   private ProtectedDatastoreInfo[] protectedDsInfos;
   private ResourcePoolInfo[] rootResourcePoolInfos;
   private StringIds deviceGroupIds;

   public DatastoreRecoverySpec() {
   }

   public ManagedObjectReference[] getProtectedDatastore() {
      return protectedDatastore;
   }

   public void setProtectedDatastore(ManagedObjectReference[] protectedDatastore) {
      this.protectedDatastore = protectedDatastore;
   }

   public String getProtectedName() {
      return protectedName;
   }

   public void setProtectedName(String protectedName) {
      this.protectedName = protectedName;
   }

   public String getProtectedUrl() {
      return protectedUrl;
   }

   public void setProtectedUrl(String protectedUrl) {
      this.protectedUrl = protectedUrl;
   }

   public String getProtectedMountPath() {
      return protectedMountPath;
   }

   public void setProtectedMountPath(String protectedMountPath) {
      this.protectedMountPath = protectedMountPath;
   }

   public ProtectedDatastoreInfo[] getProtectedDsInfos() {
      return protectedDsInfos;
   }

   public void setProtectedDsInfos(ProtectedDatastoreInfo[] protectedDsInfos) {
      this.protectedDsInfos = protectedDsInfos;
   }

   public ResourcePoolInfo[] getRootResourcePoolInfos() {
      return rootResourcePoolInfos;
   }

   public void setRootResourcePoolInfos(ResourcePoolInfo[] rootResourcePoolInfos) {
      this.rootResourcePoolInfos = rootResourcePoolInfos;
   }

   public StringIds getDeviceGroupIds() {
      return deviceGroupIds;
   }

   public void setDeviceGroupIds(StringIds deviceGroupIds) {
      this.deviceGroupIds = deviceGroupIds;
   }
}
