/* Stand-in for the vmodl bindings: the advanced settings of a disaster-recovery server. */
package com.vmware.vim.binding.dr;

import com.vmware.vim.binding.vim.option.OptionDef;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface OptionManager extends ManagedObject {

   void getSetting(Future<OptionValue[]> result);

   void getSupportedOption(Future<OptionDef[]> result);

   void updateValues(OptionValue[] changedValue, Future<Void> result);
}
