/*
 * Makes an OptionValue usable as DrData. It can be created empty or built from an existing value's
 * key and value, and it prints those two fields before the superclass text.
 */
package com.vmware.srm.client.sites.configure.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vim.vmomi.core.util.StringUtil;

/**
 * Provides data for an advanced setting's value.
 */
public class OptionValueData extends OptionValue implements DrData {

   public OptionValueData() {

   }

   /**
    * Reads the public key and value fields directly, so a null argument throws
    * NullPointerException.
    */
   public OptionValueData(OptionValue optionValue) {
      setKey(optionValue.key);
      setValue(optionValue.value);
   }

   @Override
   public String toString() {
      // key and value are the inherited public fields; they are labelled explicitly ahead of the
      // superclass text.
      return "OptionValueData {"
               + StringUtil.indent("\n"
                        + StringUtils.toStringMemberObject("key = ", key),
                        false)
               + ","
               + StringUtil.indent("\n"
                        + StringUtils.toStringMemberObject("value = ", value),
                        false)
               + StringUtil.indent("\nsuper = " + super.toString(), false)
               + "\n" + "}";
   }
}
