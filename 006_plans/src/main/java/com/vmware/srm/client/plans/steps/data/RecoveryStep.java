/*
 * Represents one row of a recovery plan's step list as a flat mutable bean. It holds the title and
 * step number, the row's place in a tree through depth, child count and expanded state, start and
 * finish times, progress, an item type, a runtime status, warning and error text, and a referenced
 * managed object. equals compares all fifteen fields and hashCode hashes the same fifteen, so any
 * field added later must go into both. RecoveryStepsPageData holds these objects in an array that
 * it compares with Arrays.equals, so this equals drives page equality.
 */
package com.vmware.srm.client.plans.steps.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.binding.dr.recovery.RecoveryViewport;
import com.vmware.vim.vmomi.core.util.StringUtil;

import java.util.Date;
import java.util.Objects;

public class RecoveryStep implements DrData {

   private String _title;
   /**
    * Compared through CalloutPosition.equals, which means two steps with different CalloutPosition
    * objects holding the same index and position still match.
    */
   private CalloutPosition _positionSpec;
   /**
    * Held as a String, not a number, so values are compared as exact text and "1" differs from
    * "01".
    */
   private String _stepNumber;
   /**
    * This count and the depth field are independent ints, and nothing here checks them against the
    * rows actually present in a page.
    */
   private int _childCount;
   private int _depth;
   /**
    * Dates are compared with Date.equals, which compares millisecond values, and either date may
    * be null.
    */
   private Date _finishTime;
   private Date _startTime;
   /**
    * Part of equality and the hash, so expanding or collapsing a row makes it unequal to its
    * earlier state.
    */
   private boolean _expanded;
   /**
    * Defaults to 0, and it is only one of the fifteen fields that equals compares, so two steps
    * with the same id still differ when any other field differs.
    */
   private int _id;
   /**
    * Compared with == in equals, like the runtime status field below.
    */
   private RecoveryViewport.Item.ItemType _itemType;
   private int _progress;
   private RecoveryViewport.Item.RuntimeStatus _status;
   /**
    * Plain strings, so null and the empty string are different values for both equality and
    * hashing.
    */
   private String _warnings;
   private String _error;
   /**
    * Compared through MoRefData.equals.
    */
   private MoRefData _referredObject;

   public String getTitle() {
      return _title;
   }

   public void setTitle(String title) {
      this._title = title;
   }

   public CalloutPosition getPositionSpec() {
      return _positionSpec;
   }

   public void setPositionSpec(CalloutPosition positionSpec) {
      this._positionSpec = positionSpec;
   }

   public String getStepNumber() {
      return _stepNumber;
   }

   public void setStepNumber(String stepNumber) {
      this._stepNumber = stepNumber;
   }

   public int getChildCount() {
      return _childCount;
   }

   public void setChildCount(int childCount) {
      this._childCount = childCount;
   }

   public int getDepth() {
      return _depth;
   }

   public void setDepth(int depth) {
      this._depth = depth;
   }

   public Date getFinishTime() {
      return _finishTime;
   }

   public void setFinishTime(Date finishTime) {
      this._finishTime = finishTime;
   }

   public Date getStartTime() {
      return _startTime;
   }

   public void setStartTime(Date startTime) {
      this._startTime = startTime;
   }

   public boolean isExpanded() {
      return _expanded;
   }

   public void setExpanded(boolean isExpanded) {
      this._expanded = isExpanded;
   }

   public int getId() {
      return _id;
   }

   public void setId(int id) {
      this._id = id;
   }

   public RecoveryViewport.Item.ItemType getItemType() {
      return _itemType;
   }

   public void setItemType(RecoveryViewport.Item.ItemType itemType) {
      this._itemType = itemType;
   }

   public int getProgress() {
      return _progress;
   }

   public void setProgress(int progress) {
      this._progress = progress;
   }

   public RecoveryViewport.Item.RuntimeStatus getStatus() {
      return _status;
   }

   public void setStatus(RecoveryViewport.Item.RuntimeStatus status) {
      this._status = status;
   }

   public String getWarnings() {
      return _warnings;
   }

   public void setWarnings(String warnings) {
      this._warnings = warnings;
   }

   public String getError() {
      return _error;
   }

   public void setError(String error) {
      this._error = error;
   }

   public MoRefData getReferredObject() {
      return _referredObject;
   }

   public void setReferredObject(MoRefData referredObject) {
      this._referredObject = referredObject;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (obj == null || getClass() != obj.getClass()) {
         return false;
      } else {
         RecoveryStep that = (RecoveryStep) obj;
         // The primitive fields are checked first, and the && chain stops at the first difference
         // before any object comparison runs.
         return _childCount == that._childCount
               && _depth == that._depth
               && _expanded == that._expanded
               && _id == that._id
               && _progress == that._progress
               && Objects.equals(_title, that._title)
               && Objects.equals(_positionSpec, that._positionSpec)
               && Objects.equals(_stepNumber, that._stepNumber)
               && Objects.equals(_finishTime, that._finishTime)
               && Objects.equals(_startTime, that._startTime)
               && _itemType == that._itemType
               && _status == that._status
               && Objects.equals(_warnings, that._warnings)
               && Objects.equals(_error, that._error)
               && Objects.equals(_referredObject, that._referredObject);
      }
   }

   @Override
   public int hashCode() {
      // The same fifteen fields as equals, listed in declaration order, so equal steps always
      // produce equal hashes.
      return Objects.hash(_title, _positionSpec, _stepNumber, _childCount,
         _depth, _finishTime, _startTime, _expanded, _id, _itemType, _progress,
         _status, _warnings, _error, _referredObject);
   }

   @Override
   public String toString() {
      // The output order differs from the declaration order. The nested CalloutPosition comes
      // last, so its own multi-line block appears at the end.
      return "RecoveryStep {"
            + StringUtil.indent(
               "\n"
                  + StringUtils.toStringMemberObject("_title = ", _title),
               false)
            + ","
            + StringUtil.indent(
               "\n"
                  + StringUtils.toStringMemberObject("_id = ", _id),
               false)
            + ","
            + StringUtil.indent(
               "\n"
                  + StringUtils.toStringMemberObject("_itemType = ", _itemType),
               false)
            + ","
            + StringUtil.indent(
               "\n"
                  + StringUtils.toStringMemberObject("_status = ", _status),
               false)
            + ","
            + StringUtil.indent(
               "\n"
                  + StringUtils.toStringMemberObject("_referredObject = ",
                     _referredObject),
               false)
            + ","
            + StringUtil.indent(
               "\n"
                  + StringUtils.toStringMemberObject("_stepNumber = ",
                     _stepNumber),
               false)
            + ","
            + StringUtil.indent(
               "\n"
                  + StringUtils.toStringMemberObject("_depth = ", _depth),
               false)
            + ","
            + StringUtil.indent(
               "\n"
                  + StringUtils.toStringMemberObject("_expanded = ", _expanded),
               false)
            + ","
            + StringUtil.indent(
               "\n"
                  + StringUtils.toStringMemberObject("_childCount = ",
                     _childCount),
               false)
            + ","
            + StringUtil.indent(
               "\n"
                  + StringUtils.toStringMemberObject("_startTime = ",
                     _startTime),
               false)
            + ","
            + StringUtil.indent(
               "\n"
                  + StringUtils.toStringMemberObject("_finishTime = ",
                     _finishTime),
               false)
            + ","
            + StringUtil.indent(
               "\n"
                  + StringUtils.toStringMemberObject("_progress = ", _progress),
               false)
            + ","
            + StringUtil.indent(
               "\n"
                  + StringUtils.toStringMemberObject("_warnings = ", _warnings),
               false)
            + ","
            + StringUtil.indent(
               "\n"
                  + StringUtils.toStringMemberObject("_error = ", _error),
               false)
            + ","
            + StringUtil.indent(
               "\n"
                  + StringUtils.toStringMemberObject("_positionSpec = ",
                     _positionSpec),
               false) + "\n" + "}";
   }

}
