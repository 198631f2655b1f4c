/* Stand-in for the vmodl bindings: how a replicated VMFS datastore is recovered. */
package com.vmware.vim.binding.dr.storageProvider;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class VmfsRecoverySpec extends DatastoreRecoverySpec {

   public static class VmfsExtent extends DataObjectImpl {

      private String device;
      private int partition;

      public VmfsExtent() {
      }

      public String getDevice() {
         return device;
      }

      public void setDevice(String device) {
         this.device = device;
      }

      public int getPartition() {
         return partition;
      }

      public void setPartition(int partition) {
         this.partition = partition;
      }
   }

   private VmfsRecoverySpec.VmfsExtent[] extent;
   private StringIds[] devicesIds;

   public VmfsRecoverySpec() {
   }

   public VmfsRecoverySpec.VmfsExtent[] getExtent() {
      return extent;
   }

   public void setExtent(VmfsRecoverySpec.VmfsExtent[] extent) {
      this.extent = extent;
   }

   public StringIds[] getDevicesIds() {
      return devicesIds;
   }

   public void setDevicesIds(StringIds[] devicesIds) {
      this.devicesIds = devicesIds;
   }
}
