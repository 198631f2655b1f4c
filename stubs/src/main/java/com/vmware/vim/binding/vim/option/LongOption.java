/* Stand-in for the vmodl bindings: a setting with a long value. */
package com.vmware.vim.binding.vim.option;

public class LongOption extends OptionType {
}
