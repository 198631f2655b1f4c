/* Stand-in for the vmodl bindings: the host-based replication provider of a disaster-recovery server. */
package com.vmware.vim.binding.dr.replication;

import com.vmware.vim.binding.dr.hbrProvider.ReplicationInfo;
import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;
import com.vmware.vim.vmomi.core.Future;

public interface HbrProvider extends ManagedObject {

   /** A page of the replicated VMs no group protects yet, optionally filtered by name. */
   void getUnprotectedVmInfo(int offset, int count, String filter, Future<VmInfo[]> result);

   Integer getUnprotectedVmCount();

   public static class VmInfo extends DataObjectImpl {

      @managedObjectType("com.vmware.vim.binding.vim.VirtualMachine")
      public ManagedObjectReference vm;
      public String name;
      public ReplicationInfo replicationInfo;

      public VmInfo() {
      }

      public ManagedObjectReference getVm() {
         return vm;
      }

      public void setVm(ManagedObjectReference vm) {
         this.vm = vm;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public ReplicationInfo getReplicationInfo() {
         return replicationInfo;
      }

      public void setReplicationInfo(ReplicationInfo replicationInfo) {
         this.replicationInfo = replicationInfo;
      }
   }
}
