/* Stand-in for the vmodl bindings: a step that a user adds to a recovery. Public fields: callers use them. */
package com.vmware.vim.binding.dr.recovery;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class Callout extends DataObjectImpl {

   public String description;
   public String uuid;

   public Callout() {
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
