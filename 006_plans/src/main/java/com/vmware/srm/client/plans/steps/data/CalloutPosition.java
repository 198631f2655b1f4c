/*
 * Holds a mutable pair of an integer index and a RecoveryPlan.Position that identifies a place in
 * a recovery plan. equals and hashCode are based on both values, so two separately built instances
 * with the same pair compare equal. That lets RecoveryStep.equals compare positions by value
 * rather than by reference. toString prints each field on its own indented line inside braces.
 */
package com.vmware.srm.client.plans.steps.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan;
import com.vmware.vim.vmomi.core.util.StringUtil;

import java.util.Objects;

public class CalloutPosition {

   /**
    * Defaults to 0 until setPositionSpecIndex is called, and the setter accepts any int without a
    * range check.
    */
   private int _positionSpecIndex;

   /**
    * Compared with == in equals, so two positions match only when they are the same reference or
    * both null.
    */
   private RecoveryPlan.Position _positionSpecPosition;

   public int getPositionSpecIndex() {
      return _positionSpecIndex;
   }

   public void setPositionSpecIndex(int positionSpecIndex) {
      this._positionSpecIndex = positionSpecIndex;
   }

   public RecoveryPlan.Position getPositionSpecPosition() {
      return _positionSpecPosition;
   }

   public void setPositionSpecPosition(RecoveryPlan.Position positionSpecPosition) {
      this._positionSpecPosition = positionSpecPosition;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      // The getClass test, rather than instanceof, means an instance of a subclass never equals a
      // plain CalloutPosition, which keeps equals symmetric.
      if (obj == null || getClass() != obj.getClass()) {
         return false;
      } else {
         CalloutPosition that = (CalloutPosition) obj;
         return _positionSpecIndex == that._positionSpecIndex
                  && _positionSpecPosition == that._positionSpecPosition;
      }
   }

   @Override
   public int hashCode() {
      // Hashes exactly the two fields that equals compares, so equal instances always produce
      // equal hash codes.
      return Objects.hash(_positionSpecIndex, _positionSpecPosition);
   }

   @Override
   public String toString() {
      return "CalloutPosition {"
            + StringUtil.indent(
               "\n"
                  + StringUtils.toStringMemberObject("_positionSpecIndex = ",
                     _positionSpecIndex),
               false)
            + ","
            + StringUtil.indent(
               "\n"
                  + StringUtils.toStringMemberObject(
                     "_positionSpecPosition = ", _positionSpecPosition),
               false) + "\n" + "}";
   }
}
