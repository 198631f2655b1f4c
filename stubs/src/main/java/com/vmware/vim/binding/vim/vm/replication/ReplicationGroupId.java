/* Stand-in for the vmodl bindings: the id of a replication group: its fault domain and device group. */
package com.vmware.vim.binding.vim.vm.replication;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class ReplicationGroupId extends DataObjectImpl {

   public FaultDomainId faultDomainId;
   public DeviceGroupId deviceGroupId;

   public ReplicationGroupId() {
   }

   public ReplicationGroupId(FaultDomainId faultDomainId, DeviceGroupId deviceGroupId) {
      this.faultDomainId = faultDomainId;
      this.deviceGroupId = deviceGroupId;
   }

   public FaultDomainId getFaultDomainId() {
      return faultDomainId;
   }

   public void setFaultDomainId(FaultDomainId faultDomainId) {
      this.faultDomainId = faultDomainId;
   }

   public DeviceGroupId getDeviceGroupId() {
      return deviceGroupId;
   }

   public void setDeviceGroupId(DeviceGroupId deviceGroupId) {
      this.deviceGroupId = deviceGroupId;
   }
}
