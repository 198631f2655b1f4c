/*
 * A mutable data holder that carries one recovery viewport between handlers: its reference, mode,
 * whether the mode may be changed, a total length, the plan reference it belongs to and the plan's
 * protection group type. Nothing is computed here. Each field is read and written only through its
 * getter and setter, and toString renders every field for logging. Any field that is never set
 * keeps the Java default: null for the references and enums, false for the flag and 0 for the
 * length.
 */
package com.vmware.srm.client.plans.steps.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan;
import com.vmware.vim.binding.dr.recovery.RecoveryViewport;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class RecoveryViewportData implements DrData {

   /**
    * Reference to the viewport object itself, kept apart from the plan reference stored in
    * _recoveryViewportPlanRef.
    */
   private MoRefData _recoveryViewport;
   private RecoveryViewport.Mode _mode;
   /**
    * Stays false until a caller enables it, so a new instance reports that the mode cannot be
    * changed.
    */
   private boolean _isChangingModeEnabled;
   private int _totalLength;

   /**
    * Reference to the recovery plan that owns the viewport. It is independent of
    * _recoveryViewport, and nothing here checks that the two match.
    */
   private MoRefData _recoveryViewportPlanRef;
   private RecoveryPlan.ProtectionGroupType _groupType;


   /**
    * @return the recovery viewport
    */
   public MoRefData getRecoveryViewport() {
      return _recoveryViewport;
   }

   /**
    * @param recoveryViewport
    *           - the recovery viewport
    */
   public void setRecoveryViewport(MoRefData recoveryViewport) {
      this._recoveryViewport = recoveryViewport;
   }

   public RecoveryViewport.Mode getMode() {
      return _mode;
   }

   public void setMode(RecoveryViewport.Mode mode) {
      this._mode = mode;
   }

   public boolean isChangingModeEnabled() {
      return _isChangingModeEnabled;
   }

   public void setChangingModeEnabled(boolean isChangingModeEnabled) {
      this._isChangingModeEnabled = isChangingModeEnabled;
   }

   public int getTotalLength() {
      return _totalLength;
   }

   public void setTotalLength(int totalLength) {
      this._totalLength = totalLength;
   }

   public MoRefData getRecoveryViewportPlanRef() {
      return _recoveryViewportPlanRef;
   }

   public void setRecoveryViewportPlanRef(MoRefData recoveryViewportPlanRef) {
      this._recoveryViewportPlanRef = recoveryViewportPlanRef;
   }

   public RecoveryPlan.ProtectionGroupType getGroupType() {
      return _groupType;
   }

   public void setGroupType(RecoveryPlan.ProtectionGroupType groupType) {
      this._groupType = groupType;
   }

   @Override
   public String toString() {
      // Puts each field on its own line as a name and value pair, passes it through
      // StringUtil.indent, and separates the fields with commas. The closing brace goes on a final
      // line, so null fields appear as entries rather than being skipped.
      return "RecoveryViewportData {"
         + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_recoveryViewport = ", this._recoveryViewport), false) + ","
         + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_mode = ", this._mode), false) + ","
         + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_isChangingModeEnabled = ", this._isChangingModeEnabled), false) + ","
         + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_totalLength = ", this._totalLength), false) + ","
         + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_recoveryViewportPlanRef = ", this._recoveryViewportPlanRef), false)
         + ","
         + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_groupType = ", this._groupType), false)
            + "\n}";
    }
}
