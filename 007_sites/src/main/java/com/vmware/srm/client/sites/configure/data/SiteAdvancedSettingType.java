/*
 * Lists six kinds of advanced setting value and implements DrData. toString is overridden so a
 * constant prints as a braced name= block; use name() to get the bare constant name.
 */
package com.vmware.srm.client.sites.configure.data;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

/**
 * Defines the type for site advance setting.
 */
public enum SiteAdvancedSettingType implements DrData {
   Bool, Choice, Float, Integer, Long, String;

   @Override
   public String toString() {
      return "SiteAdvancedSettingType {"
               + StringUtil.indent("\nname=" + super.toString(), false) + "\n"
               + "}";
   }
}
