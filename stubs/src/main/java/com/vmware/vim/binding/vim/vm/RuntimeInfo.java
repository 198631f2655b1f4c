/* Stand-in for the vmodl bindings: the runtime state of a virtual machine. */
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;

/**
 * Only four properties; the vim binding's RuntimeInfo also has connectionState, bootTime and more.
 */
public class RuntimeInfo extends DataObjectImpl {

   @managedObjectType("com.vmware.vim.binding.vim.HostSystem")
   private ManagedObjectReference host;
   private VirtualMachine.FaultToleranceState faultToleranceState;
   private boolean toolsInstallerMounted;
   private VirtualMachine.PowerState powerState;

   public ManagedObjectReference getHost() {
      return host;
   }

   public void setHost(ManagedObjectReference host) {
      this.host = host;
   }

   public VirtualMachine.FaultToleranceState getFaultToleranceState() {
      return faultToleranceState;
   }

   public void setFaultToleranceState(VirtualMachine.FaultToleranceState faultToleranceState) {
      this.faultToleranceState = faultToleranceState;
   }

   public boolean isToolsInstallerMounted() {
      return toolsInstallerMounted;
   }

   public void setToolsInstallerMounted(boolean toolsInstallerMounted) {
      this.toolsInstallerMounted = toolsInstallerMounted;
   }

   public VirtualMachine.PowerState getPowerState() {
      return powerState;
   }

   public void setPowerState(VirtualMachine.PowerState powerState) {
      this.powerState = powerState;
   }
}
