/*
 * Carries one change to a site advanced setting as a DrData payload: a setting type paired with
 * its new option value. SiteAdvancedSettingsDataUpdate holds an array of these, and toString
 * prints both members for logging.
 */
package com.vmware.srm.client.sites.configure.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class SiteAdvancedSettingUpdate implements DrData {
   private SiteAdvancedSettingType _type;
   private OptionValueData _value;
   
   /**
    * Leaves both fields null until the setters fill them.
    */
   public SiteAdvancedSettingUpdate() {}

   public SiteAdvancedSettingUpdate(SiteAdvancedSettingType type, OptionValueData settingValue) {
      this._type = type;
      this._value = settingValue;
   }

   public SiteAdvancedSettingType getType() {
      return this._type;
   }

   public void setType(SiteAdvancedSettingType type) {
      this._type = type;
   }

   public OptionValueData getValue() {
      return this._value;
   }

   public void setValue(OptionValueData value) {
      this._value = value;
   }

   /**
    * Prints each member on its own line after the header, each passed through StringUtil.indent,
    * with a comma between them.
    */
   public String toString() {
      return "SiteAdvancedSettingUpdate {" + StringUtil.indent(new StringBuilder().append("\n").append(StringUtils.toStringMemberObject("_type = ", this._type)).toString(), false) + "," + StringUtil.indent(new StringBuilder().append("\n").append(StringUtils.toStringMemberObject("_value = ", this._value)).toString(), false) + "\n}";
   }
}
