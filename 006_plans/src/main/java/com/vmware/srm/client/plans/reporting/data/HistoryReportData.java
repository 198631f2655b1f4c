package com.vmware.srm.client.plans.reporting.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

/**
 *  DrData describing the progress of a history report task.
*/
public class HistoryReportData implements DrData {

   /**
    * Progress is stepsProcessed out of totalStepSize, for example 3 of 12. Both start at 0, so a
    * fraction needs a guard for a zero total.
    */
   private int stepsProcessed;
   private int totalStepSize;
   /**
    * Null until set.
    */
   private MoRefData taskRef;

   public int getStepsProcessed() {
      return stepsProcessed;
   }

   public void setStepsProcessed(int stepsProcessed) {
      this.stepsProcessed = stepsProcessed;
   }

   public int getTotalStepSize() {
      return totalStepSize;
   }

   public void setTotalStepSize(int totalStepSize) {
      this.totalStepSize = totalStepSize;
   }

   public MoRefData getTaskRef() {
      return taskRef;
   }

   public void setTaskRef(MoRefData taskRef) {
      this.taskRef = taskRef;
   }

   @Override
   public String toString() {
      String val = "HistoryReportData {" + StringUtil
            .indent("\n" + StringUtils.toStringMemberObject("stepsProcessed = ", stepsProcessed), false) + "," +
                           StringUtil.indent("\n" + StringUtils.toStringMemberObject("totalStepSize = ", totalStepSize), false) + "," +
                           StringUtil.indent("\n" + StringUtils.toStringMemberObject("taskRef = ", taskRef), false) +
                           "\n}";

      return val;
   }

}
