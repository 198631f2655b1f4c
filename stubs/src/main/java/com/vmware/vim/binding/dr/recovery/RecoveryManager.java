/* Stand-in for the vmodl bindings: the recovery plans of a disaster-recovery server and their runs. */
package com.vmware.vim.binding.dr.recovery;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;
import com.vmware.vim.vmomi.core.Future;

public interface RecoveryManager extends ManagedObject {

   @managedObjectType("com.vmware.vim.binding.dr.recovery.RecoveryPlan")
   ManagedObjectReference[] getPlans();

   @managedObjectType("com.vmware.vim.binding.dr.Folder")
   ManagedObjectReference getPlanFolder();

   void createRecoveryPlan(ManagedObjectReference folder, RecoveryPlanSpec spec, ManagedObjectReference remoteSite,
         Future<ManagedObjectReference> result);

   void reconfigurePlan(ManagedObjectReference plan, RecoveryPlanSpec spec, Future<ManagedObjectReference> result);

   void destroyRecoveryPlan(ManagedObjectReference plan, Future<ManagedObjectReference> result);

   void forcePlanSynchronization(ManagedObjectReference plan, Future<ManagedObjectReference> result);

   void retrievePlanOperationStatus(ManagedObjectReference plan, Future<RecoveryPlanOperationStatus> result);

   void test(ManagedObjectReference plan, RecoveryOptions options, Future<ManagedObjectReference> result);

   void cleanupTest(ManagedObjectReference plan, boolean force, Future<ManagedObjectReference> result);

   void failover(ManagedObjectReference plan, RecoveryOptions options, Future<ManagedObjectReference> result);

   void reprotect(ManagedObjectReference plan, boolean force, Future<ManagedObjectReference> result);

   void createRecoveryViewport(ManagedObjectReference plan, RecoveryViewport.Mode mode,
         Future<ManagedObjectReference> result);

   @managedObjectType("com.vmware.vim.binding.dr.IpSubnetMapper")
   void getIpSubnetMapper(Future<ManagedObjectReference> result);

   public static class RecoveryPlanOperationStatus extends DataObjectImpl {

      private RecoveryPlanConfigureOperation[] validOperations;
      private RecoveryWorkflow[] validWorkflows;
      private boolean workflowCancellable;
      private boolean workflowCancelled;

      public RecoveryPlanOperationStatus() {
      }

      public RecoveryPlanConfigureOperation[] getValidOperations() {
         return validOperations;
      }

      public void setValidOperations(RecoveryPlanConfigureOperation[] validOperations) {
         this.validOperations = validOperations;
      }

      public RecoveryWorkflow[] getValidWorkflows() {
         return validWorkflows;
      }

      public void setValidWorkflows(RecoveryWorkflow[] validWorkflows) {
         this.validWorkflows = validWorkflows;
      }

      public boolean isWorkflowCancellable() {
         return workflowCancellable;
      }

      public void setWorkflowCancellable(boolean workflowCancellable) {
         this.workflowCancellable = workflowCancellable;
      }

      public boolean isWorkflowCancelled() {
         return workflowCancelled;
      }

      public void setWorkflowCancelled(boolean workflowCancelled) {
         this.workflowCancelled = workflowCancelled;
      }
   }

   public enum RecoveryPlanConfigureOperation {
      reconfigure,
      destroy
   }

   public enum RecoveryWorkflow {
      testFailover,
      cleanup,
      failover,
      reprotect
   }
}
