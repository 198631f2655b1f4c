/*
 * Request payload for suspending virtual machines of a recovery plan: the plan reference plus an
 * array of SuspendVm entries, each with its own selection flag. It has no constructor beyond the
 * default, so both fields stay null until set.
 */
package com.vmware.srm.client.plans.actions.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class SuspendVmsData implements DrData {

   private MoRefData _planMoRef;
   /**
    * The setter stores the given array reference itself, so later changes to that array show
    * through the getter.
    */
   private SuspendVm[] _vmsToSuspend;

   public MoRefData getPlanMoRef() {
      return _planMoRef;
   }

   public void setPlanMoRef(MoRefData planMoRef) {
      this._planMoRef = planMoRef;
   }

   public SuspendVm[] getVmsToSuspend() {
      return _vmsToSuspend;
   }

   public void setVmsToSuspend(SuspendVm[] vmsToSuspend) {
      this._vmsToSuspend = vmsToSuspend;
   }

   @Override public String toString() {
      // Follows the same layout as SuspendVm.toString, so the nested entries print inside this
      // object's indented block.
      return "SuspendVmsData {"
            + StringUtil.indent(
            "\n" + StringUtils.toStringMemberObject("_planMoRef = ", _planMoRef),false)
            + ","
            + StringUtil.indent(
            "\n" + StringUtils.toStringMemberObject("_vmsToSuspend = ", _vmsToSuspend),false)
            + "\n}";
   }
}
