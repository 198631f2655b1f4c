/* Stand-in for the vmodl bindings: the file that backs a device on recovery. Public fields: callers use them. */
package com.vmware.vim.binding.dr.vimext;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class FileDeviceBackingLocator extends DeviceBackingLocator {

   public CreateOptions createOptions;
   public VmFileLocator location;

   public FileDeviceBackingLocator() {
   }

   public CreateOptions getCreateOptions() {
      return createOptions;
   }

   public void setCreateOptions(CreateOptions createOptions) {
      this.createOptions = createOptions;
   }

   public VmFileLocator getLocation() {
      return location;
   }

   public void setLocation(VmFileLocator location) {
      this.location = location;
   }

   public static class CreateOptions extends DataObjectImpl {

      public long capacityInKB;

      public CreateOptions() {
      }

      public CreateOptions(long capacityInKB) {
         this.capacityInKB = capacityInKB;
      }

      public long getCapacityInKB() {
         return capacityInKB;
      }

      public void setCapacityInKB(long capacityInKB) {
         this.capacityInKB = capacityInKB;
      }
   }
}
