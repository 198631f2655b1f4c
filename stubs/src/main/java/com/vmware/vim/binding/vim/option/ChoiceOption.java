/* Stand-in for the vmodl bindings: a setting that takes one of a list of values. */
package com.vmware.vim.binding.vim.option;

public class ChoiceOption extends OptionType {
}
