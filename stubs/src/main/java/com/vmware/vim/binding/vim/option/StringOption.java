/* Stand-in for the vmodl bindings: a setting with a text value. */
package com.vmware.vim.binding.vim.option;

public class StringOption extends OptionType {
}
