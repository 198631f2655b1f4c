/* Stand-in for the vmodl bindings: the id of a storage policy. */
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class ProfileId extends DataObjectImpl {

   public String uniqueId;

   public ProfileId() {
   }

   public ProfileId(String uniqueId) {
      this.uniqueId = uniqueId;
   }

   public String getUniqueId() {
      return uniqueId;
   }

   public void setUniqueId(String uniqueId) {
      this.uniqueId = uniqueId;
   }
}
