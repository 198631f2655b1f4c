/* Stand-in for the vmodl bindings: the type of a setting's value; the subclasses name the kinds. */
package com.vmware.vim.binding.vim.option;

import com.vmware.vim.binding.vmodl.DynamicData;

public class OptionType extends DynamicData {
}
