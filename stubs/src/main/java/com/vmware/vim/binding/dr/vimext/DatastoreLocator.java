/* Stand-in for the vmodl bindings: a datastore on the recovery site. */
package com.vmware.vim.binding.dr.vimext;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class DatastoreLocator extends DataObjectImpl {

   public DatastoreLocator() {
   }
}
