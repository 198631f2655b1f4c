/* Stand-in for the vmodl bindings: the settings of a VC server. */
package com.vmware.vim.binding.vim.option;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface OptionManager extends ManagedObject {

   void queryView(String name, Future<OptionValue[]> result);
}
