package com.vmware.srm.client.plans.reporting.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

import java.util.Calendar;

/**
 * DrData for retrieving the plan history report.
 */
public class ExportPlanHistoryReportData implements DrData {

   private MoRefData _objectRef;
   /**
    * No ordering between start and end is enforced here, and either date may be left null.
    */
   private Calendar _startDate;
   private Calendar _endDate;


   public Calendar getEndDate() {
      return _endDate;
   }

   public void setEndDate(Calendar endDate) {
      this._endDate = endDate;
   }


   public Calendar getStartDate() {
      return _startDate;
   }

   public void setStartDate(Calendar startDate) {
      this._startDate = startDate;
   }


   public MoRefData getObjectRef() {
      return _objectRef;
   }

   public void setObjectRef(MoRefData objectRef) {
      this._objectRef = objectRef;
   }

   @Override
   public String toString() {
      // Each member goes on its own indented line, separated by commas, and the whole is closed by
      // "}" on a new line.
      String val = "ExportPlanHistoryReportData {" + StringUtil.indent("\n" +
                     StringUtils.toStringMemberObject("_objectRef = ", _objectRef), false) + "," + StringUtil
                           .indent("\n" +
                     StringUtils.toStringMemberObject("_startDate = ", _startDate), false) + "," + StringUtil
                           .indent(
                           "\n" +
                     StringUtils.toStringMemberObject("_endDate = ", _endDate), false) +
                     "\n}";

      return val;
   }

}
