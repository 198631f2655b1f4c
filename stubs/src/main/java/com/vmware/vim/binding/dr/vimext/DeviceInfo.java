/* Stand-in for the vmodl bindings: a device of a protected VM and its backing on recovery. Public fields: callers use them. */
package com.vmware.vim.binding.dr.vimext;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class DeviceInfo extends DataObjectImpl {

   public int key;
   public DeviceBackingLocator backing;

   public DeviceInfo() {
   }

   public DeviceInfo(int key, DeviceBackingLocator backing) {
      this.key = key;
      this.backing = backing;
   }

   public int getKey() {
      return key;
   }

   public void setKey(int key) {
      this.key = key;
   }

   public DeviceBackingLocator getBacking() {
      return backing;
   }

   public void setBacking(DeviceBackingLocator backing) {
      this.backing = backing;
   }
}
