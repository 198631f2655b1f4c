/* Stand-in for the vmodl bindings: a step that a recovery plan runs before or after it powers on a virtual machine. */
package com.vmware.vim.binding.drextapi;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class Callout extends DataObjectImpl {

   public String description;
   public String uuid;

   public Callout() {
   }

   public Callout(String description, String uuid) {
      this.description = description;
      this.uuid = uuid;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public String getUuid() {
      return uuid;
   }

   public void setUuid(String uuid) {
      this.uuid = uuid;
   }
}
