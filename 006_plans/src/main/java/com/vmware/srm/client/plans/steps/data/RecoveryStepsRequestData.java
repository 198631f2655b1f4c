/*
 * DrData request for a range of recovery steps. It names a viewport and a plan, gives start and
 * end indices and a page size, and carries the plan's recovery state. The setters store values
 * exactly as given, with no range or consistency checks. The class has no equals or hashCode
 * override, so instances compare by identity. toString prints all six fields in declaration order.
 */
package com.vmware.srm.client.plans.steps.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class RecoveryStepsRequestData implements DrData {
   /**
    * Both this reference and the plan reference below stay null until they are set, and toString
    * prints null fields rather than failing on them.
    */
   private MoRefData _recoveryViewport;

   /**
    * Defaults to 0, and nothing here enforces that the start index is at most the end index or
    * that either is non-negative.
    */
   private int _startIndex;

   private int _endIndex;

   /**
    * Stored independently of the two indices, so the class does not check that the range between
    * them matches the page size.
    */
   private int _pageSize;

   private MoRefData _planRef;

   /**
    * Left null until setRecoveryState is called.
    */
   private RecoveryPlan.RecoveryState _recoveryState;

   public MoRefData getRecoveryViewport() {
      return _recoveryViewport;
   }

   public void setRecoveryViewport(MoRefData recoveryViewport) {
      this._recoveryViewport = recoveryViewport;
   }

   public int getStartIndex() {
      return _startIndex;
   }

   public void setStartIndex(int startIndex) {
      this._startIndex = startIndex;
   }

   public int getEndIndex() {
      return _endIndex;
   }

   public void setEndIndex(int endIndex) {
      this._endIndex = endIndex;
   }

   public int getPageSize() {
      return _pageSize;
   }

   public void setPageSize(int pageSize) {
      this._pageSize = pageSize;
   }

   public MoRefData getPlanRef() {
      return _planRef;
   }

   public void setPlanRef(MoRefData planRef) {
      this._planRef = planRef;
   }

   public RecoveryPlan.RecoveryState getRecoveryState() {
      return _recoveryState;
   }

   public void setRecoveryState(RecoveryPlan.RecoveryState recoveryState) {
      this._recoveryState = recoveryState;
   }

   @Override
   public String toString() {
      return "RecoveryStepsRequestData {"
            + StringUtil.indent(
               "\n"
                  + StringUtils.toStringMemberObject("_recoveryViewport = ",
                     _recoveryViewport),
               false)
            + ","
            + StringUtil.indent(
               "\n"
                  + StringUtils.toStringMemberObject("_startIndex = ",
                     _startIndex),
               false)
            + ","
            + StringUtil.indent(
               "\n"
                  + StringUtils.toStringMemberObject("_endIndex = ",
                     _endIndex),
               false)
            + ","
            + StringUtil.indent(
               "\n"
                  + StringUtils.toStringMemberObject("_pageSize = ",
                     _pageSize),
               false)
            + ","
            + StringUtil.indent(
               "\n"
                  + StringUtils.toStringMemberObject("_planRef = ", _planRef),
               false)
            + ","
            + StringUtil.indent(
               "\n"
                  + StringUtils.toStringMemberObject("_recoveryState = ",
                     _recoveryState),
               false)
            + "\n"
            + "}";
   }
}
