/*
 * Carries the answer of a single-setting lookup back to the caller: the moRef of the server asked,
 * the setting name as requested, and the value found, which is null when no option had that key.
 */
package com.vmware.srm.client.sites.settings.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

/**
 * Data class for returning result of SingleSettingRequestHandler.
 */
public class AdvancedSettingData implements DrData {
   private MoRefData _moRef;
   /**
    * Backs getRequestedSetting and setRequestedSetting, despite its different name.
    */
   private String _settingName;
   /**
    * Typed Object to hold whatever the matching OptionValue carried; null when nothing matched.
    */
   private Object _settingValue;

   public AdvancedSettingData() {
   }

   public MoRefData getMoRef() {
      return _moRef;
   }

   public void setMoRef(MoRefData moRef) {
      this._moRef = moRef;
   }

   public String getRequestedSetting() {
      return _settingName;
   }

   public void setRequestedSetting(String requestedSetting) {
      this._settingName = requestedSetting;
   }

   public Object getSettingValue() {
      return _settingValue;
   }

   public void setSettingValue(Object settingValue) {
      this._settingValue = settingValue;
   }

   @Override
   public String toString() {
      // Each field is rendered on its own indented line inside braces, with the lines joined by
      // commas.
      return "AdvancedSettingData {" +
            StringUtil.indent("\n" + StringUtils.toStringMemberObject("_moRef = ", _moRef), false) + "," +
            StringUtil.indent("\n" + StringUtils.toStringMemberObject("_settingName = ", _settingName), false) + "," +
            StringUtil.indent("\n" + StringUtils.toStringMemberObject("_settingValue = ", _settingValue), false) +
            "\n" +
            "}";
   }
}
