/*
 * Makes an OptionDef usable as DrData. It can be created empty or filled from an existing
 * definition, and it prints as the superclass text inside braces.
 */
package com.vmware.srm.client.sites.configure.data;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.binding.vim.option.OptionDef;
import com.vmware.vim.vmomi.core.util.StringUtil;

/**
 * Provides data for an advanced setting's definition.
 */
public class OptionDefData extends OptionDef implements DrData {

   public OptionDefData() {

   }

   /**
    * Transfers six properties through the setters: key, dynamic property, dynamic type, label,
    * option type and summary. A null argument throws NullPointerException on the first getter.
    */
   public OptionDefData(OptionDef optionDef) {
      setKey(optionDef.getKey());
      setDynamicProperty(optionDef.getDynamicProperty());
      setDynamicType(optionDef.getDynamicType());
      setLabel(optionDef.getLabel());
      setOptionType(optionDef.getOptionType());
      setSummary(optionDef.getSummary());
   }

   @Override
   public String toString() {
      return "OptionDefData {"
               + StringUtil.indent("\nsuper = " + super.toString(), false)
               + "\n" + "}";
   }
}
