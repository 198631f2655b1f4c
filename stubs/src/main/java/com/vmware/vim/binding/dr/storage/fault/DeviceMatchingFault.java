/* Stand-in for the vmodl bindings: a storage device could not be matched with its peer device. */
package com.vmware.vim.binding.dr.storage.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class DeviceMatchingFault extends MethodFault {

   private static final long serialVersionUID = 1L;

   private String deviceId;

   public DeviceMatchingFault() {
   }

   public String getDeviceId() {
      return deviceId;
   }

   public void setDeviceId(String deviceId) {
      this.deviceId = deviceId;
   }
}
