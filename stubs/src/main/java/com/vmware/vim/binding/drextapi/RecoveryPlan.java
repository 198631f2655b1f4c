/* Stand-in for the vmodl bindings: a recovery plan in the public API of a disaster-recovery server. */
package com.vmware.vim.binding.drextapi;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;

public interface RecoveryPlan extends ManagedObject {

   Info getInfo();

   String getLocation();

   @managedObjectType("com.vmware.vim.binding.drextapi.RecoveryPlanFolder")
   ManagedObjectReference getParentFolder();

   void start(RecoveryMode mode, RecoveryOptions options);

   void cancel();

   RecoverySettings getRecoverySettings(ManagedObjectReference vm);

   void setRecoverySettings(ManagedObjectReference vm, RecoverySettings settings);

   void addProtectionGroup(ManagedObjectReference group);

   void removeProtectionGroup(ManagedObjectReference group);

   void addTestNetworkMapping(ManagedObjectReference network, ManagedObjectReference testNetwork);

   void removeTestNetworkMapping(ManagedObjectReference network);

   enum RecoveryState {
      ready,
      running,
      needsFailover,
      needsCleanup,
      failedOver,
      needsReprotect
   }

   enum RecoveryMode {
      test,
      cleanupTest,
      failover,
      migrate,
      reprotect
   }

   /** Where a plan runs from as seen by this server (returned by name). */
   enum RecoveryPlanLocation {
      localToRecoverySite,
      notLocalToRecoverySite,
      unknownLocationNoPgs
   }

   public static class Info extends DataObjectImpl {

      public String name;
      public RecoveryState state;
      @managedObjectType("com.vmware.vim.binding.drextapi.ProtectionGroup")
      public ManagedObjectReference[] protectionGroups;

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public RecoveryState getState() {
         return state;
      }

      public void setState(RecoveryState state) {
         this.state = state;
      }

      public ManagedObjectReference[] getProtectionGroups() {
         return protectionGroups;
      }

      public void setProtectionGroups(ManagedObjectReference[] protectionGroups) {
         this.protectionGroups = protectionGroups;
      }
   }
}
