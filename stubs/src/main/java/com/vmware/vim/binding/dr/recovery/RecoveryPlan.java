/* Stand-in for the vmodl bindings: a recovery plan. Public fields: callers use them. */
package com.vmware.vim.binding.dr.recovery;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.dr.ManagedEntity;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;
import com.vmware.vim.vmomi.core.Future;

public interface RecoveryPlan extends ManagedEntity {

   Info getInfo();

   Peer getPeer();

   SiteSettings getLocalSettings();

   SiteSettings getRemoteSettings();

   VmRecoveryStatus[] getVmRecoveryStatus();

   @managedObjectType("com.vmware.vim.binding.dr.recovery.RecoveryTask")
   ManagedObjectReference getTask();

   CalloutSpec[] getCalloutSpecs();

   void retrieveCallouts(PositionSpec position, Future<Callout[]> result);

   void getWorkloadStatus(Future<RecoveryStateInfo[]> result);

   public static class Info extends DataObjectImpl {

      public String name;
      public String description;
      public long historyKey;
      public ProtectionGroupType protectionGroupType;
      public StateInfo stateInfo;

      public Info() {
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public String getDescription() {
         return description;
      }

      public void setDescription(String description) {
         this.description = description;
      }

      public long getHistoryKey() {
         return historyKey;
      }

      public void setHistoryKey(long historyKey) {
         this.historyKey = historyKey;
      }

      public ProtectionGroupType getProtectionGroupType() {
         return protectionGroupType;
      }

      public void setProtectionGroupType(ProtectionGroupType protectionGroupType) {
         this.protectionGroupType = protectionGroupType;
      }

      public StateInfo getStateInfo() {
         return stateInfo;
      }

      public void setStateInfo(StateInfo stateInfo) {
         this.stateInfo = stateInfo;
      }
   }

   public static class StateInfo extends DataObjectImpl {

      public RecoveryState state;
      public boolean cancelingOperation;
      public boolean waitingForUserInput;

      public StateInfo() {
      }

      public RecoveryState getState() {
         return state;
      }

      public void setState(RecoveryState state) {
         this.state = state;
      }

      public boolean isCancelingOperation() {
         return cancelingOperation;
      }

      public void setCancelingOperation(boolean cancelingOperation) {
         this.cancelingOperation = cancelingOperation;
      }

      public boolean isWaitingForUserInput() {
         return waitingForUserInput;
      }

      public void setWaitingForUserInput(boolean waitingForUserInput) {
         this.waitingForUserInput = waitingForUserInput;
      }
   }

   public enum RecoveryState {
      readySending,
      readyReceiving,
      readyMixed,
      noProtectionGroups,
      deleting,
      groupsInUse,
      testInitiated,
      testInProgress,
      testComplete,
      testInterrupted,
      cleanupInProgress,
      cleanupIncomplete,
      cleanupInterrupted,
      failoverInitiated,
      failoverInProgress,
      failedOver,
      peerFailedOver,
      partialFailover,
      failedOverSplit,
      failoverIncomplete,
      failoverInterrupted,
      reprotectInitiated,
      reprotectInProgress,
      reprotectIncomplete,
      peerReprotectIncomplete,
      partialReprotect,
      reprotectInterrupted,
      rollbackInitiated,
      rollbackInProgress,
      syncConflict,
      unknownState
   }

   public enum ProtectionGroupType {
      vmGroup,
      spGroup
   }

   public static class Peer extends DataObjectImpl {

      @managedObjectType("com.vmware.vim.binding.dr.recovery.RecoveryPlan")
      public ManagedObjectReference plan;
      public StateInfo stateInfo;
      @managedObjectType("com.vmware.vim.binding.dr.recovery.RecoveryTask")
      public ManagedObjectReference task;

      public Peer() {
      }

      public ManagedObjectReference getPlan() {
         return plan;
      }

      public void setPlan(ManagedObjectReference plan) {
         this.plan = plan;
      }

      public StateInfo getStateInfo() {
         return stateInfo;
      }

      public void setStateInfo(StateInfo stateInfo) {
         this.stateInfo = stateInfo;
      }

      public ManagedObjectReference getTask() {
         return task;
      }

      public void setTask(ManagedObjectReference task) {
         this.task = task;
      }
   }

   public static class SiteSettings extends DataObjectImpl {

      @managedObjectType("com.vmware.vim.binding.dr.replication.ProtectionGroup")
      public ManagedObjectReference[] protectionGroups;
      public KeyedVm[] suspendVms;
      public TestNetworkMapping[] testNetworkMappings;

      public SiteSettings() {
      }

      public ManagedObjectReference[] getProtectionGroups() {
         return protectionGroups;
      }

      public void setProtectionGroups(ManagedObjectReference[] protectionGroups) {
         this.protectionGroups = protectionGroups;
      }

      public KeyedVm[] getSuspendVms() {
         return suspendVms;
      }

      public void setSuspendVms(KeyedVm[] suspendVms) {
         this.suspendVms = suspendVms;
      }

      public TestNetworkMapping[] getTestNetworkMappings() {
         return testNetworkMappings;
      }

      public void setTestNetworkMappings(TestNetworkMapping[] testNetworkMappings) {
         this.testNetworkMappings = testNetworkMappings;
      }
   }

   public static class KeyedVm extends DataObjectImpl {

      public int key;
      @managedObjectType("com.vmware.vim.binding.vim.VirtualMachine")
      public ManagedObjectReference vm;
      public String name;

      public KeyedVm() {
      }

      public KeyedVm(int key, ManagedObjectReference vm, String name) {
         this.key = key;
         this.vm = vm;
         this.name = name;
      }

      public int getKey() {
         return key;
      }

      public void setKey(int key) {
         this.key = key;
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
   }

   public static class VmRecoveryStatus extends DataObjectImpl {

      public String key;
      public String planName;
      public RecoveryStatus status;
      public RecoveryMode mode;

      public VmRecoveryStatus() {
      }

      public String getKey() {
         return key;
      }

      public void setKey(String key) {
         this.key = key;
      }

      public String getPlanName() {
         return planName;
      }

      public void setPlanName(String planName) {
         this.planName = planName;
      }

      public RecoveryStatus getStatus() {
         return status;
      }

      public void setStatus(RecoveryStatus status) {
         this.status = status;
      }

      public RecoveryMode getMode() {
         return mode;
      }

      public void setMode(RecoveryMode mode) {
         this.mode = mode;
      }
   }

   public static class RecoveryStateInfo extends DataObjectImpl {

      public RecoveryStatus status;
      public RecoveryMode mode;
      public int number;

      public RecoveryStateInfo() {
      }

      public RecoveryStatus getStatus() {
         return status;
      }

      public void setStatus(RecoveryStatus status) {
         this.status = status;
      }

      public RecoveryMode getMode() {
         return mode;
      }

      public void setMode(RecoveryMode mode) {
         this.mode = mode;
      }

      public int getNumber() {
         return number;
      }

      public void setNumber(int number) {
         this.number = number;
      }
   }

   public enum RecoveryStatus {
      inProgress,
      OK,
      warning,
      error,
      incomplete
   }

   public enum RecoveryMode {
      test,
      cleanup,
      failover,
      reprotect,
      none
   }

   public static class PositionSpec extends DataObjectImpl {

      public PositionSpec() {
      }
   }

   public static class TopLevelPositionSpec extends PositionSpec {

      public int index;
      public Position position;

      public TopLevelPositionSpec() {
      }

      public int getIndex() {
         return index;
      }

      public void setIndex(int index) {
         this.index = index;
      }

      public Position getPosition() {
         return position;
      }

      public void setPosition(Position position) {
         this.position = position;
      }
   }

   public enum Position {
      atBegin,
      beforePresyncStorage,
      beforeShutdownProtectedSiteVms,
      beforeResumeProtectedSiteVms,
      beforePowerOffRecoverySiteVms,
      beforeResumeRecoverySiteVms,
      beforeBeginPrepareStorage,
      beforeSyncStorage,
      beforeRestoreHosts,
      beforeBeginPreparePrimarySiteHosts,
      beforePrepareStorage,
      beforeRestoreStorage,
      beforeSuspendRecoverySiteVms,
      beforeSuspendProtectedSiteVms,
      beforeRecoverPriority1Vms,
      beforeRecoverPriority2Vms,
      beforeRecoverPriority3Vms,
      beforeRecoverPriority4Vms,
      beforeRecoverPriority5Vms,
      beforeCreatePlaceholderVms,
      beforeFinalizeStorage,
      beforeReverseReplication,
      beforeDiscoverRuMetadataSync,
      beforeSyncMetadata,
      beforeRestoringHostsForMigration,
      beforeSuspendRecoverySiteVmsForMigration,
      beforePrepareStorageForVMotion,
      beforeVMotionVms,
      beforeDisableProtectedSiteVms,
      beforeDeactivateRecoveryUnits,
      beforePostProcessAfterDeactivate,
      beforeDeactivateConsistencyGroups,
      beforeConfigureStorage,
      beforeImportVms,
      beforeApplyingPolicies,
      beforeDiscoverPiggybackUnits,
      beforeCleanupRecoveryUnits,
      beforeCleanupConsistencyGroups,
      atEnd
   }
}
