/*
 * Two startup choices for a recovered VM, with static helpers that map between them and power
 * states. poweredOn pairs with powerOn, and poweredOff pairs with doNotPowerOn.
 */
package com.vmware.srm.client.plans.vms.settings.data;

import com.vmware.vim.binding.vim.VirtualMachine.PowerState;

public enum StartupAction {
   powerOn,
   doNotPowerOn;

   public static StartupAction convertToStartupAction(PowerState powerState) {
      StartupAction startupAction = null;

      // A null argument fails with a NullPointerException at the switch, before the default branch
      // is reached.
      switch (powerState) {
         case poweredOff:
            startupAction = doNotPowerOn;
            break;
         case poweredOn:
            startupAction = powerOn;
            break;
         default:
            // Any power state other than poweredOn or poweredOff is rejected instead of mapped.
            throw new IllegalArgumentException(String.format("Unexpected powerState %s.", powerState.toString()));
      }

      return startupAction;
   }

   public static PowerState convertToVmFinalPowerState(StartupAction startupAction) {
      PowerState powerState = null;

      switch (startupAction) {
         case powerOn:
            powerState = PowerState.poweredOn;
            break;
         case doNotPowerOn:
            powerState = PowerState.poweredOff;
            break;
         default:
            // Unreachable with the two current constants. It fires only if a constant is added
            // without a matching case here.
            throw new IllegalArgumentException(String.format("Unexpected powerState %s.", startupAction.toString()));
      }

      return powerState;
   }
}
