package com.vmware.srm.client.plans.reporting.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

/**
 *  DrData for exporting a plan report.
*/
public class ExportPlanReportData implements DrData {
    
    private MoRefData _objectRef;
    /**
     * Primitive fields default to 0 until set, so a run key of 0 cannot be told apart from an
     * unset one.
     */
    private long _runKey;
    /**
     * Nothing here keeps stepsProcessed at or below totalStepSize, or either value non-negative.
     */
    private int _stepsProcessed;
    private int _totalStepSize;
    
    public MoRefData getObjectRef() {
        return _objectRef;
    }

    public void setObjectRef(MoRefData objectRef) {
        this._objectRef = objectRef;
    }
    

   public long getRunKey() {
      return _runKey;
   }

   public void setRunKey(long runKey) {
      this._runKey = runKey;
   }

   public int getStepsProcessed() {
      return _stepsProcessed;
   }

   public void setStepsProcessed(int stepsProcessed) {
      this._stepsProcessed = stepsProcessed;
   }

   public int getTotalStepSize() {
      return _totalStepSize;
   }

   public void setTotalStepSize(int totalStepSize) {
      this._totalStepSize = totalStepSize;
   }

   @Override
   public String toString() {
      // Same layout as the other report data: one indented member per line, comma separated.
      String val = "ExportPlanReportData {" + StringUtil
            .indent("\n" + StringUtils.toStringMemberObject("_objectRef = ", _objectRef), false) + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_runKey = ", _runKey), false) + ","
                           + StringUtil.indent("\n" +
                           StringUtils.toStringMemberObject("_stepsProcessed = ", _stepsProcessed), false) + ","
                           + StringUtil.indent("\n" +
                           StringUtils.toStringMemberObject("_totalStepSize = ", _totalStepSize), false) + "\n}";
      return val;
   }

}
