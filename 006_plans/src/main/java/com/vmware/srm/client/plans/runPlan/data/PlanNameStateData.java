/*
 * Mutable DrData payload pairing a plan name with its recovery state and a reference to the plan
 * object at the recovery site. The fields are plain get/set pairs with no validation, and toString
 * prints each field on an indented line.
 */
package com.vmware.srm.client.plans.runPlan.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class PlanNameStateData implements DrData {

   private String _name;
   /**
    * Holds the RecoveryPlan.RecoveryState enum value directly; it is null until setRecoveryState
    * is called.
    */
   private RecoveryPlan.RecoveryState _recoveryState;
   /**
    * Kept as the raw vmodl ManagedObjectReference rather than the MoRefData wrapper used
    * elsewhere; it is null until set.
    */
   private ManagedObjectReference _recoverySitePlan;

   public String getName() {
      return _name;
   }

   public void setName(String name) {
      this._name = name;
   }

   public RecoveryPlan.RecoveryState getRecoveryState() {
      return _recoveryState;
   }

   public void setRecoveryState(RecoveryPlan.RecoveryState recoveryState) {
      this._recoveryState = recoveryState;
   }

   public ManagedObjectReference getRecoverySitePlan() {
      return _recoverySitePlan;
   }

   public void setRecoverySitePlan(ManagedObjectReference recoverySitePlan) {
      this._recoverySitePlan = recoverySitePlan;
   }

   @Override
   public String toString() {
      // Uses the same layout as the other payloads: a label and value for each field, each on its
      // own indented line, separated by commas.
      return "PlanNameStateData {" + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_name = ", _name), false) + "," + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_recoveryState = ", _recoveryState), false) + "," + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_recoverySitePlan = ", _recoverySitePlan), false) + "\n}";
   }

}
