/* Stand-in for the vmodl bindings: a setting with a floating-point value. */
package com.vmware.vim.binding.vim.option;

public class FloatOption extends OptionType {
}
