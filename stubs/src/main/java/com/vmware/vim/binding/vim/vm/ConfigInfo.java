/* Stand-in for the vmodl bindings: the configuration of a virtual machine. */
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

/**
 * Only six properties; the vim binding's ConfigInfo has many more, such as guestId, uuid and
 * hardware version.
 */
public class ConfigInfo extends DataObjectImpl {

   private String name;
   private String instanceUuid;
   private boolean template;
   private VirtualHardware hardware;
   private ManagedByInfo managedBy;
   private FaultToleranceConfigInfo ftInfo;

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getInstanceUuid() {
      return instanceUuid;
   }

   public void setInstanceUuid(String instanceUuid) {
      this.instanceUuid = instanceUuid;
   }

   public boolean isTemplate() {
      return template;
   }

   public void setTemplate(boolean template) {
      this.template = template;
   }

   public VirtualHardware getHardware() {
      return hardware;
   }

   public void setHardware(VirtualHardware hardware) {
      this.hardware = hardware;
   }

   public ManagedByInfo getManagedBy() {
      return managedBy;
   }

   public void setManagedBy(ManagedByInfo managedBy) {
      this.managedBy = managedBy;
   }

   public FaultToleranceConfigInfo getFtInfo() {
      return ftInfo;
   }

   public void setFtInfo(FaultToleranceConfigInfo ftInfo) {
      this.ftInfo = ftInfo;
   }
}
