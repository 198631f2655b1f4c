/* Stand-in for the vmodl bindings: the id of a device group (a replication group) within its fault domain. */
package com.vmware.vim.binding.vim.vm.replication;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class DeviceGroupId extends DataObjectImpl {

   public String id;

   public DeviceGroupId() {
   }

   public DeviceGroupId(String id) {
      this.id = id;
   }

   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }
}
