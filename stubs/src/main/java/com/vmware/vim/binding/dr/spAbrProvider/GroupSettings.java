/* Stand-in for the vmodl bindings: the settings of the array-based provider for a storage-policy protection group. */
package com.vmware.vim.binding.dr.spAbrProvider;

import com.vmware.vim.binding.dr.replication.ProtectionGroup;

public class GroupSettings extends ProtectionGroup.ReplicationProviderGroupSettings {

   public GroupSettings() {
   }
}
