/* Stand-in for the vmodl bindings: a text an adapter reports, already localized. */
package com.vmware.vim.binding.dr.storage;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class LocalizableString extends DataObjectImpl {

   public String text;

   public LocalizableString() {
   }

   public String getText() {
      return text;
   }

   public void setText(String text) {
      this.text = text;
   }
}
