/* Stand-in for the vmodl bindings: a paged view of the recovery steps of a plan. Public fields: callers use them. */
package com.vmware.vim.binding.dr.recovery;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.vmomi.core.Future;

import java.util.Calendar;

public interface RecoveryViewport extends ManagedObject {

   void getTotalRowCount(Future<Integer> result);

   void retrieveVisibleItems(int start, int count, Future<VisibleItems> result);

   void openFolder(int row, boolean recursive, Future<Void> result);

   void closeFolder(int row, boolean recursive, Future<Void> result);

   void retrieveRecoveryStepReport(Future<ManagedObjectReference> result);

   void destroy(Future<Void> result);

   public static class VisibleItems extends DataObjectImpl {

      public Item[] items;

      public VisibleItems() {
      }

      public Item[] getItems() {
         return items;
      }

      public void setItems(Item[] items) {
         this.items = items;
      }
   }

   public static class Item extends DataObjectImpl {

      public int id;
      public Summary summary;
      public RuntimeInfo runtimeInfo;

      public Item() {
      }

      public int getId() {
         return id;
      }

      public void setId(int id) {
         this.id = id;
      }

      public Summary getSummary() {
         return summary;
      }

      public void setSummary(Summary summary) {
         this.summary = summary;
      }

      public RuntimeInfo getRuntimeInfo() {
         return runtimeInfo;
      }

      public void setRuntimeInfo(RuntimeInfo runtimeInfo) {
         this.runtimeInfo = runtimeInfo;
      }

      public static class Summary extends DataObjectImpl {

         public String title;
         public String stepNumber;
         public int childCount;
         public int depth;
         public boolean expanded;
         public ItemType itemType;
         public boolean useReferredObject;
         public ManagedObjectReference referredObject;
         public String nonManagedObjIdentity;
         public RecoveryPlan.PositionSpec position;

         public Summary() {
         }

         public String getTitle() {
            return title;
         }

         public void setTitle(String title) {
            this.title = title;
         }

         public String getStepNumber() {
            return stepNumber;
         }

         public void setStepNumber(String stepNumber) {
            this.stepNumber = stepNumber;
         }

         public int getChildCount() {
            return childCount;
         }

         public void setChildCount(int childCount) {
            this.childCount = childCount;
         }

         public int getDepth() {
            return depth;
         }

         public void setDepth(int depth) {
            this.depth = depth;
         }

         public boolean isExpanded() {
            return expanded;
         }

         public void setExpanded(boolean expanded) {
            this.expanded = expanded;
         }

         public ItemType getItemType() {
            return itemType;
         }

         public void setItemType(ItemType itemType) {
            this.itemType = itemType;
         }

         public boolean isUseReferredObject() {
            return useReferredObject;
         }

         public void setUseReferredObject(boolean useReferredObject) {
            this.useReferredObject = useReferredObject;
         }

         public ManagedObjectReference getReferredObject() {
            return referredObject;
         }

         public void setReferredObject(ManagedObjectReference referredObject) {
            this.referredObject = referredObject;
         }

         public String getNonManagedObjIdentity() {
            return nonManagedObjIdentity;
         }

         public void setNonManagedObjIdentity(String nonManagedObjIdentity) {
            this.nonManagedObjIdentity = nonManagedObjIdentity;
         }

         public RecoveryPlan.PositionSpec getPosition() {
            return position;
         }

         public void setPosition(RecoveryPlan.PositionSpec position) {
            this.position = position;
         }
      }

      public static class RuntimeInfo extends DataObjectImpl {

         public RuntimeStatus status;
         public Calendar startTime;
         public Calendar finishTime;
         public Integer progress;
         public MethodFault error;
         public MethodFault[] warnings;

         public RuntimeInfo() {
         }

         public RuntimeStatus getStatus() {
            return status;
         }

         public void setStatus(RuntimeStatus status) {
            this.status = status;
         }

         public Calendar getStartTime() {
            return startTime;
         }

         public void setStartTime(Calendar startTime) {
            this.startTime = startTime;
         }

         public Calendar getFinishTime() {
            return finishTime;
         }

         public void setFinishTime(Calendar finishTime) {
            this.finishTime = finishTime;
         }

         public Integer getProgress() {
            return progress;
         }

         public void setProgress(Integer progress) {
            this.progress = progress;
         }

         public MethodFault getError() {
            return error;
         }

         public void setError(MethodFault error) {
            this.error = error;
         }

         public MethodFault[] getWarnings() {
            return warnings;
         }

         public void setWarnings(MethodFault[] warnings) {
            this.warnings = warnings;
         }
      }

      public enum ItemType {
         command,
         prompt,
         presyncStorage,
         shutdownProtectedSiteVms,
         resumeProtectedSiteVms,
         powerOffRecoverySiteVms,
         resumeRecoverySiteVms,
         beginPrepareStorage,
         syncStorage,
         restoreHosts,
         restorePrimaryHosts,
         prepareStorage,
         restoreStorage,
         suspendRecoverySiteVms,
         suspendProtectedSiteVms,
         recoverPriority1Vms,
         recoverPriority2Vms,
         recoverPriority3Vms,
         recoverPriority4Vms,
         recoverPriority5Vms,
         createPlaceholderVms,
         finalizeStorage,
         reverseReplication,
         discoverRuMetadata,
         syncRecoveryUnitMetadataOperation,
         restoreHostsBeforeMigration,
         suspendRecoverySiteVmsForMigration,
         prepareStorageForVMotion,
         migrateRecoveryUnits,
         disableRecoveryUnits,
         deactivateRecoveryUnits,
         postProcessAfterDeactivate,
         deactivateConsistencyGroups,
         failoverCgGroup,
         importRuGroup,
         remediateRuGroup,
         discoverCleanupTestPiggybackVmsGroup,
         cleanupTestRuGroup,
         cleanupTestCgGroup
      }

      public enum RuntimeStatus {
         inactive,
         running,
         success,
         warning,
         error,
         cancelled
      }
   }

   public enum Mode {
      test,
      cleanup,
      failover,
      reprotect
   }
}
