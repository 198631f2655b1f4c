package com.vmware.srm.client.plans.steps.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

/**
 * Holds the total number of rows.
 */
public class TotalRowCountData implements DrData {

   /**
    * Only the constructor or the setter fills this. Neither checks the value, so a negative count
    * is kept as passed.
    */
   private int _totalRowCount;

   /**
    * Constructor. Sets the total row count.
    *
    * totalRowCount the total number of rows to set
    */
   public TotalRowCountData(int totalRowCount) {
      this._totalRowCount = totalRowCount;
   }

   /**
    * @return the total number of rows
    */
   public int getTotalRowCount() {
      return _totalRowCount;
   }

   /**
    * @param totalRowCount
    *           - total number of rows to set
    */
   public void setTotalRowCount(int totalRowCount) {
      this._totalRowCount = totalRowCount;
   }

   @Override
   public String toString() {
      // Uses the same indented single-field layout as the other data classes, so log output stays
      // uniform.
      return "TotalRowCountData {"
         + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_totalRowCount = ", this._totalRowCount), false) + "\n}";
   }
}
