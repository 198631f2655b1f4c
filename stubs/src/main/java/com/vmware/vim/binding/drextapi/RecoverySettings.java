/* Stand-in for the vmodl bindings: how a recovery plan recovers one virtual machine. */
package com.vmware.vim.binding.drextapi;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.VirtualMachine;

public class RecoverySettings extends DataObjectImpl {

   public String recoveryPriority;
   public VirtualMachine.PowerState finalPowerState;
   public Callout[] prePowerOnCallouts;
   public Callout[] postPowerOnCallouts;
   public VmIpCustomization vmIpCustomizationData;

   public String getRecoveryPriority() {
      return recoveryPriority;
   }

   public void setRecoveryPriority(String recoveryPriority) {
      this.recoveryPriority = recoveryPriority;
   }

   public VirtualMachine.PowerState getFinalPowerState() {
      return finalPowerState;
   }

   public void setFinalPowerState(VirtualMachine.PowerState finalPowerState) {
      this.finalPowerState = finalPowerState;
   }

   public Callout[] getPrePowerOnCallouts() {
      return prePowerOnCallouts;
   }

   public void setPrePowerOnCallouts(Callout[] prePowerOnCallouts) {
      this.prePowerOnCallouts = prePowerOnCallouts;
   }

   public Callout[] getPostPowerOnCallouts() {
      return postPowerOnCallouts;
   }

   public void setPostPowerOnCallouts(Callout[] postPowerOnCallouts) {
      this.postPowerOnCallouts = postPowerOnCallouts;
   }

   public VmIpCustomization getVmIpCustomizationData() {
      return vmIpCustomizationData;
   }

   public void setVmIpCustomizationData(VmIpCustomization vmIpCustomizationData) {
      this.vmIpCustomizationData = vmIpCustomizationData;
   }

   /** The priority groups, passed by name in recoveryPriority. */
   public enum RecoveryPriority {
      highest,
      higher,
      normal,
      lower,
      lowest
   }
}
