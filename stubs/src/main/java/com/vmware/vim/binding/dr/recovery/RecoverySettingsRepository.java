/* Stand-in for the vmodl bindings: the recovery settings of the VMs in the plans. Public fields: callers use them. */
package com.vmware.vim.binding.dr.recovery;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface RecoverySettingsRepository extends ManagedObject {

   void getRecoverySettings(Future<VmSettingsMapping[]> result);

   void retrievePlanRecoverySettings(ManagedObjectReference plan, String[] vmIdentities,
         Future<VmSettingsMapping[]> result);

   void retrieveRecoverySettingsByIdentity(String[] vmIdentities, Future<VmSettingsMapping[]> result);

   void updatePlanRecoverySettings(ManagedObjectReference plan, VmSettingsMapping[] settings,
         Future<ManagedObjectReference> result);

   public static class VmSettingsMapping extends DataObjectImpl {

      public String key;
      public VmRecoverySettings settings;

      public VmSettingsMapping() {
      }

      public VmSettingsMapping(String key, VmRecoverySettings settings) {
         this.key = key;
         this.settings = settings;
      }

      public String getKey() {
         return key;
      }

      public void setKey(String key) {
         this.key = key;
      }

      public VmRecoverySettings getSettings() {
         return settings;
      }

      public void setSettings(VmRecoverySettings settings) {
         this.settings = settings;
      }
   }
}
