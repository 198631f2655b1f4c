/* Stand-in for the vmodl bindings: the options of a test or a failover. Public fields: callers use them. */
package com.vmware.vim.binding.dr.recovery;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class RecoveryOptions extends DataObjectImpl {

   public boolean autoAnswerPrompts;
   public boolean plannedFailover;
   public boolean migrateEligibleVms;
   public boolean skipProtectionSiteOperations;
   public boolean syncData;

   public RecoveryOptions() {
   }

   public boolean isAutoAnswerPrompts() {
      return autoAnswerPrompts;
   }

   public void setAutoAnswerPrompts(boolean autoAnswerPrompts) {
      this.autoAnswerPrompts = autoAnswerPrompts;
   }

   public boolean isPlannedFailover() {
      return plannedFailover;
   }

   public void setPlannedFailover(boolean plannedFailover) {
      this.plannedFailover = plannedFailover;
   }

   public boolean isMigrateEligibleVms() {
      return migrateEligibleVms;
   }

   public void setMigrateEligibleVms(boolean migrateEligibleVms) {
      this.migrateEligibleVms = migrateEligibleVms;
   }

   public boolean isSkipProtectionSiteOperations() {
      return skipProtectionSiteOperations;
   }

   public void setSkipProtectionSiteOperations(boolean skipProtectionSiteOperations) {
      this.skipProtectionSiteOperations = skipProtectionSiteOperations;
   }

   public boolean isSyncData() {
      return syncData;
   }

   public void setSyncData(boolean syncData) {
      this.syncData = syncData;
   }
}
