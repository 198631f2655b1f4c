/*
 * Request payload for a plan's recent history, giving the plan reference and how many history
 * items are wanted.
 */
package com.vmware.srm.client.plans.summary.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class RecentHistoryRequestData implements DrData {
   private MoRefData _planRef;
   /**
    * Defaults to 0 until set; the setter applies no range check, so zero or negative counts are
    * stored as given.
    */
   private int       _historyItemsCount;

   public MoRefData getPlanRef() {
      return _planRef;
   }

   public void setPlanRef(MoRefData _planRef) {
      this._planRef = _planRef;
   }

   public int getHistoryItemsCount() {
      return _historyItemsCount;
   }

   public void setHistoryItemsCount(int _historyItemsCount) {
      this._historyItemsCount = _historyItemsCount;
   }

   /**
    * Prints the plan reference and item count on separate indented lines.
    */
   @Override
   public String toString() {
      return  "RecentHistoryRequestData {" +
                  StringUtil.indent("\n" +
                     StringUtils.toStringMemberObject("_planRef = ", _planRef), false) + "," +
                  StringUtil.indent("\n" +
                     StringUtils.toStringMemberObject("_historyItemsCount = ", _historyItemsCount), false) +
            "\n}";
   }
}
