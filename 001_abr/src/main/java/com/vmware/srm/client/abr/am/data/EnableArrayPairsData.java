/*
 * Request payload that names one array manager and the list of AddArrayPairData entries to enable
 * under it, with plain accessors and a toString that prints both members on separate indented
 * lines for logging.
 */
package com.vmware.srm.client.abr.am.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

import java.util.List;

public class EnableArrayPairsData implements DrData {

   private MoRefData _arrayManagerRef;
   /**
    * Stays null until set; the getter hands back the very list instance given to the setter, so
    * callers share and can change it.
    */
   private List<AddArrayPairData> _addArrayPairDataList;

   public MoRefData getArrayManagerRef() {
      return _arrayManagerRef;
   }

   public void setArrayManagerRef(MoRefData arrayManagerRef) {
      _arrayManagerRef = arrayManagerRef;
   }

   public List<AddArrayPairData> getAddArrayPairDataList() {
      return _addArrayPairDataList;
   }

   public void setAddArrayPairDataList(List<AddArrayPairData> addArrayPairDataList) {
      _addArrayPairDataList = addArrayPairDataList;
   }

   /**
    * The two members are joined by a comma and the closing brace goes on its own line, matching
    * the other data classes' toString layout.
    */
   @Override
   public String toString() {
      return
         "EnableArrayPairsData {"
            + StringUtil.indent(
               "\n"
               + StringUtils.toStringMemberObject("_arrayManagerRef = ", _arrayManagerRef), false) + ","
            + StringUtil.indent(
               "\n"
               + StringUtils.toStringMemberObject("_addArrayPairDataList = ", _addArrayPairDataList), false)
            + "\n}";
   }
}
