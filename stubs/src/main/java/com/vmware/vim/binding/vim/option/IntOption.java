/* Stand-in for the vmodl bindings: a setting with an int value. */
package com.vmware.vim.binding.vim.option;

public class IntOption extends OptionType {
}
