/* Stand-in for the vmodl bindings: the callouts at one position of a plan. Public fields: callers use them. */
package com.vmware.vim.binding.dr.recovery;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class CalloutSpec extends DataObjectImpl {

   public RecoveryPlan.Position position;
   public Callout[] callouts;

   public CalloutSpec() {
   }

   public CalloutSpec(RecoveryPlan.Position position, Callout[] callouts) {
      this.position = position;
      this.callouts = callouts;
   }

   public RecoveryPlan.Position getPosition() {
      return position;
   }

   public void setPosition(RecoveryPlan.Position position) {
      this.position = position;
   }

   public Callout[] getCallouts() {
      return callouts;
   }

   public void setCallouts(Callout[] callouts) {
      this.callouts = callouts;
   }
}
