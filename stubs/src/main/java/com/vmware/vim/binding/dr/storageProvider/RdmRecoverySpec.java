/* Stand-in for the vmodl bindings: how a replicated raw disk mapping is recovered. */
package com.vmware.vim.binding.dr.storageProvider;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class RdmRecoverySpec extends DataObjectImpl {

   private String key;
   private String protectedLunUuid;
   private StringIds deviceIds;
   private StringIds deviceGroupIds;

   public RdmRecoverySpec() {
   }

   public String getKey() {
      return key;
   }

   public void setKey(String key) {
      this.key = key;
   }

   public String getProtectedLunUuid() {
      return protectedLunUuid;
   }

   public void setProtectedLunUuid(String protectedLunUuid) {
      this.protectedLunUuid = protectedLunUuid;
   }

   public StringIds getDeviceIds() {
      return deviceIds;
   }

   public void setDeviceIds(StringIds deviceIds) {
      this.deviceIds = deviceIds;
   }

   public StringIds getDeviceGroupIds() {
      return deviceGroupIds;
   }

   public void setDeviceGroupIds(StringIds deviceGroupIds) {
      this.deviceGroupIds = deviceGroupIds;
   }
}
