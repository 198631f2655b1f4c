/* Stand-in for the vmodl bindings: a protection group of a disaster-recovery server. */
package com.vmware.vim.binding.dr.replication;

import com.vmware.vim.binding.dr.ManagedEntity;
import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;
import com.vmware.vim.vmomi.core.Future;

public interface ProtectionGroup extends ManagedEntity {

   /** The first seven are the states of a group on the protected site, the others on the recovery site. */
   enum State {
      active,
      deactivating,
      partiallyDeactivated,
      deactivated,
      reprotectBegun,
      reversedReplication,
      reprotectedSource,
      shadowing,
      recovering,
      partiallyRecovered,
      recovered,
      startingTest,
      testing,
      finishingTest,
      reprotectedDest,
      reversingReplication,
      partiallyReversedReplication
   }

   State getState();

   Settings getBasicSettings();

   Peer getPeerBasicInfo();

   void getPeerBasicInfo(Future<Peer> result);

   /** The settings every kind of group has. */
   public static class Settings extends DataObjectImpl {

      public String name;
      public String description;
      public String changeVersion;

      public Settings() {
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

      public String getChangeVersion() {
         return changeVersion;
      }

      public void setChangeVersion(String changeVersion) {
         this.changeVersion = changeVersion;
      }
   }

   /** The group of the paired site that matches this one. */
   public static class Peer extends DataObjectImpl {

      @managedObjectType("com.vmware.vim.binding.dr.replication.ProtectionGroup")
      public ManagedObjectReference group;
      public State state;

      public Peer() {
      }

      public ManagedObjectReference getGroup() {
         return group;
      }

      public void setGroup(ManagedObjectReference group) {
         this.group = group;
      }

      public State getState() {
         return state;
      }

      public void setState(State state) {
         this.state = state;
      }
   }

   /** The base of what a replication provider tells about a group. */
   public static class ReplicationProviderGroupDetails extends DataObjectImpl {
   }

   /** The base of a replication provider's settings of a group. */
   public static class ReplicationProviderGroupSettings extends DataObjectImpl {
   }
}
