/* Stand-in for the vmodl bindings: a tag on a managed entity. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class Tag extends DataObjectImpl {

   public String key;

   public String getKey() {
      return key;
   }

   public void setKey(String key) {
      this.key = key;
   }
}
