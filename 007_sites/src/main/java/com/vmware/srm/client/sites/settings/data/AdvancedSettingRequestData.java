/*
 * Holds the input of a single-setting lookup: the moRef, whose server GUID selects the SRM server,
 * and the key of the option to read. SingleSettingRequestHandler requires both to be set, and the
 * key must not be empty.
 */
package com.vmware.srm.client.sites.settings.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

/**
 * Data class for the request of SingleSettingRequestHandler.
 */
public class AdvancedSettingRequestData implements DrData {
   private MoRefData _moRef;
   private String _requestedSetting;

   public AdvancedSettingRequestData() {
   }

   public MoRefData getMoRef() {
      return _moRef;
   }

   public void setMoRef(MoRefData moRef) {
      this._moRef = moRef;
   }

   public String getRequestedSetting() {
      return _requestedSetting;
   }

   public void setRequestedSetting(String requestedSetting) {
      this._requestedSetting = requestedSetting;
   }

   @Override
   public String toString() {
      // Same layout as the result type: each field is on its own indented line inside braces.
      return "AdvancedSettingRequestData {" +
            StringUtil.indent("\n" + StringUtils.toStringMemberObject("_moRef = ", _moRef), false) + "," +
            StringUtil.indent("\n" + StringUtils.toStringMemberObject("_requestedSetting = ", _requestedSetting), false) +
            "\n" +
            "}";
   }
}
