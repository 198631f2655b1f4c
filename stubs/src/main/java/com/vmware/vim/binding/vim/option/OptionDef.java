/* Stand-in for the vmodl bindings: the definition of a setting: its key, label, summary and type. */
package com.vmware.vim.binding.vim.option;

import com.vmware.vim.binding.vim.ElementDescription;

public class OptionDef extends ElementDescription {

   private OptionType optionType;

   public OptionType getOptionType() {
      return optionType;
   }

   public void setOptionType(OptionType optionType) {
      this.optionType = optionType;
   }
}
