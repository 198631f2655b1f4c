/* Stand-in for the vmodl bindings: the protection groups of a disaster-recovery server and its replication providers. */
package com.vmware.vim.binding.dr.replication;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;
import com.vmware.vim.vmomi.core.Future;

public interface ReplicationManager extends ManagedObject {

   void getReplicationProvider(Future<ManagedObjectReference[]> result);

   @managedObjectType("com.vmware.vim.binding.vmodl.ManagedObject")
   ManagedObjectReference[] getReplicationProvider();

   @managedObjectType("com.vmware.vim.binding.dr.Folder")
   ManagedObjectReference getProtectionGroupFolder();

   @managedObjectType("com.vmware.vim.binding.dr.replication.ProtectionGroup")
   ManagedObjectReference[] getProtectionGroup();

   /** The results of the create calls are the tasks that create the groups. */
   void createVmProtectionGroup(ManagedObjectReference location, VmProtectionGroup.Settings settings,
         ManagedObjectReference provider, ManagedObjectReference remoteSite, Future<ManagedObjectReference> result);

   void createStorageProfileProtectionGroup(ManagedObjectReference location,
         StorageProfileProtectionGroup.Settings settings, ManagedObjectReference remoteSite,
         Future<ManagedObjectReference> result);

   void unprotectAndRemoveProtectionGroup(ManagedObjectReference group, Future<GroupAndVmsTasks> result);

   public static class GroupAndVmsTasks extends DataObjectImpl {

      @managedObjectType("com.vmware.vim.binding.vim.Task")
      public ManagedObjectReference groupTask;
      public VmProtectionGroup.ProtectedVmTask[] vmTasks;

      public GroupAndVmsTasks() {
      }

      public ManagedObjectReference getGroupTask() {
         return groupTask;
      }

      public void setGroupTask(ManagedObjectReference groupTask) {
         this.groupTask = groupTask;
      }

      public VmProtectionGroup.ProtectedVmTask[] getVmTasks() {
         return vmTasks;
      }

      public void setVmTasks(VmProtectionGroup.ProtectedVmTask[] vmTasks) {
         this.vmTasks = vmTasks;
      }
   }
}
