/* Stand-in for the vmodl bindings: a tag an object carries. */
package com.vmware.vim.binding.dr.storage;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class TagInfo extends DataObjectImpl {

   private String name;

   public TagInfo() {
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }
}
