/*
 * Response payload for one page of recovery steps. It holds the step array, a total row count, the
 * plan's recovery state, a PlanStatusInfo, a default viewport mode and three flags. equals checks
 * the scalar fields first, then compares the step array with Arrays.equals, which calls
 * RecoveryStep.equals on each element, and finally compares the nested status with
 * PlanStatusInfo.equals. hashCode keeps the array out of Objects.hash and mixes in Arrays.hashCode
 * separately. That gives arrays with equal contents the same hash even when the array objects
 * differ.
 */
package com.vmware.srm.client.plans.steps.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan;
import com.vmware.vim.binding.dr.recovery.RecoveryViewport;
import com.vmware.vim.vmomi.core.util.StringUtil;

import java.util.Arrays;
import java.util.Objects;

public class RecoveryStepsPageData implements DrData {
   /**
    * Compared element by element and in order, so two pages match only when every RecoveryStep at
    * the same index is equal.
    */
   private RecoveryStep[] _recoverySteps;

   /**
    * Stored separately from the array length, and nothing here ties the two together.
    */
   private int _totalRowCount;

   private RecoveryPlan.RecoveryState _recoveryState;

   /**
    * This is the only field with an initializer, so a new page reports that the viewport is
    * included until setViewportIncluded(false) is called.
    */
   private boolean _viewportIncluded = true;

   private PlanStatusInfo _planStatusInfo;

   private RecoveryViewport.Mode _defaultMode;
   
   /**
    * Declared public, so it can be changed directly as well as through setPlanRunning. It is
    * separate from the running flag inside _planStatusInfo, and nothing here keeps the two in
    * step.
    */
   public boolean _planRunning;
   
   private boolean _changingModeEnabled;
   public RecoveryStep[] getRecoverySteps() {
      return _recoverySteps;
   }

   public void setRecoverySteps(RecoveryStep[] recoverySteps) {
      this._recoverySteps = recoverySteps;
   }

   public int getTotalRowCount() {
      return _totalRowCount;
   }

   public void setTotalRowCount(int totalRowCount) {
      this._totalRowCount = totalRowCount;
   }

   public RecoveryPlan.RecoveryState getRecoveryState() {
      return _recoveryState;
   }

   public void setRecoveryState(RecoveryPlan.RecoveryState recoveryState) {
      this._recoveryState = recoveryState;
   }

   public boolean isViewportIncluded() {
      return _viewportIncluded;
   }

   public void setViewportIncluded(boolean isViewportIncluded) {
      this._viewportIncluded = isViewportIncluded;
   }

   public PlanStatusInfo getPlanStatusInfo() {
      return _planStatusInfo;
   }

   public void setPlanStatusInfo(PlanStatusInfo planStatusInfo) {
      this._planStatusInfo = planStatusInfo;
   }

   public RecoveryViewport.Mode getDefaultMode() {
      return _defaultMode;
   }

   public void setDefaultMode(RecoveryViewport.Mode defaultMode) {
      this._defaultMode = defaultMode;
   }

   
   public boolean isPlanRunning() {
   
      return _planRunning;
   }

   
   public void setPlanRunning(boolean planRunning) {
   
      this._planRunning = planRunning;
   }

   public boolean isChangingModeEnabled() {
   
      return _changingModeEnabled;
   }

   
   public void setChangingModeEnabled(boolean changingModeEnabled) {
   
      this._changingModeEnabled = changingModeEnabled;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (obj == null || getClass() != obj.getClass()) {
         return false;
      } else {
         RecoveryStepsPageData that = (RecoveryStepsPageData) obj;
         // Cheap primitive comparisons come first, so the element-wise array comparison runs only
         // when they all match.
         return _totalRowCount == that._totalRowCount
               && _viewportIncluded == that._viewportIncluded
               && _planRunning == that._planRunning
               && _changingModeEnabled == that._changingModeEnabled
               && Arrays.equals(_recoverySteps,
                  that._recoverySteps)
               && _recoveryState == that._recoveryState
               && Objects.equals(_planStatusInfo, that._planStatusInfo)
               && _defaultMode == that._defaultMode;
      }
   }

   @Override
   public int hashCode() {
      // Objects.hash covers every field except the array. The array is left out because
      // Objects.hash would use its identity hash.
      int result = Objects.hash(_totalRowCount, _recoveryState, _viewportIncluded,
            _planStatusInfo, _defaultMode, _planRunning, _changingModeEnabled);
      // Arrays.hashCode gives 0 for a null array and 1 for an empty one. Because the result is
      // multiplied by 31 and added, a null step array and an empty one produce different page
      // hashes.
      result = 31 * result + Arrays.hashCode(_recoverySteps);
      return result;
   }

   @Override
   public String toString() {
      // The steps array and the nested PlanStatusInfo are rendered through
      // StringUtils.toStringMemberObject, each inside its own indented block.
      return "RecoveryStepsPageData {"
            + StringUtil.indent(
               "\n"
                  + StringUtils.toStringMemberObject("_recoverySteps = ",
                     _recoverySteps),
               false)
            + ","
            + StringUtil.indent(
               "\n"
                  + StringUtils.toStringMemberObject("_totalRowCount = ",
                     _totalRowCount),
               false)
            + ","
            + StringUtil.indent(
               "\n"
                  + StringUtils.toStringMemberObject("_recoveryState = ",
                     _recoveryState),
               false)
            + ","
            + StringUtil.indent(
               "\n"
                  + StringUtils.toStringMemberObject("_viewportIncluded = ",
                     _viewportIncluded),
               false)
            + ","
            + StringUtil.indent(
               "\n"
                  + StringUtils.toStringMemberObject("_planStatusInfo = ",
                     _planStatusInfo),
               false)
            + ","
            + StringUtil.indent(
               "\n"
                  + StringUtils.toStringMemberObject("_defaultMode = ",
                     _defaultMode),
               false)
            + ","
            + StringUtil.indent(
               "\n"
                  + StringUtils.toStringMemberObject("_planRunning = ",
                     _planRunning),
               false)
            + ","
            + StringUtil.indent(
                  "\n"
                     + StringUtils.toStringMemberObject("_changingModeEnabled = ",
                        _changingModeEnabled),
                  false)
            + "\n" + "}";
   }
}
