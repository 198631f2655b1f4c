/*
 * Pairs a plan reference with a CalloutPosition as a DrData payload. RecoveryStepMutationData
 * extends it with mutation details. It defines no equals or hashCode, so instances compare by
 * identity.
 */
package com.vmware.srm.client.plans.steps.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class CalloutSpecData implements DrData {

   /**
    * Left null until setPlanRef is called; toString passes null through to
    * StringUtils.toStringMemberObject.
    */
   private MoRefData _planRef;
   /**
    * Held by reference, so later changes to the CalloutPosition passed in show through this
    * object.
    */
   private CalloutPosition _positionSpec;

   public MoRefData getPlanRef() {
      return _planRef;
   }

   public void setPlanRef(MoRefData planRef) {
      this._planRef = planRef;
   }

   public CalloutPosition getPositionSpec() {
      return _positionSpec;
   }

   public void setPositionSpec(CalloutPosition positionSpec) {
      this._positionSpec = positionSpec;
   }

   @Override
   public String toString() {
      return "CalloutSpecData {"
            + StringUtil.indent(
               "\n"
                  + StringUtils.toStringMemberObject(
                     "_planRef = ", _planRef),
               false)
            + ","
            + StringUtil.indent(
               "\n"
                  + StringUtils.toStringMemberObject(
                     "_positionSpec = ", _positionSpec),
               false)
            + "\n"
            + "}";
   }

}
