/* Stand-in for the vmodl bindings: a setting that is on or off. */
package com.vmware.vim.binding.vim.option;

public class BoolOption extends OptionType {
}
