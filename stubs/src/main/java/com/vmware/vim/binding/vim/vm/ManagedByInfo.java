/* Stand-in for the vmodl bindings: the extension that manages a virtual machine. */
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class ManagedByInfo extends DataObjectImpl {

   private String extensionKey;

   public String getExtensionKey() {
      return extensionKey;
   }

   public void setExtensionKey(String extensionKey) {
      this.extensionKey = extensionKey;
   }
}
