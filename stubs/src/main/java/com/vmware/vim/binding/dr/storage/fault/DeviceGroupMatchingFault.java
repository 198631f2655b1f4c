/* Stand-in for the vmodl bindings: a consistency group of storage devices could not be matched with its peer group. */
package com.vmware.vim.binding.dr.storage.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class DeviceGroupMatchingFault extends MethodFault {

   private static final long serialVersionUID = 1L;

   private String deviceGroupId;

   public DeviceGroupMatchingFault() {
   }

   public String getDeviceGroupId() {
      return deviceGroupId;
   }

   public void setDeviceGroupId(String deviceGroupId) {
      this.deviceGroupId = deviceGroupId;
   }
}
