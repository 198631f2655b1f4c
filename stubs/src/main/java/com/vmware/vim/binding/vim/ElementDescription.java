/* Stand-in for the vmodl bindings: a label and a summary for a key. */
package com.vmware.vim.binding.vim;

public class ElementDescription extends Description {

   public String key;

   public String getKey() {
      return key;
   }

   public void setKey(String key) {
      this.key = key;
   }
}
