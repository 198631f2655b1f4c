/*
 * Applies the wizard's VVol changes to an existing group: the replication groups in the fetched
 * provider settings are replaced wholesale by the ones in the spec, and the name and description
 * are overwritten.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup.tasks;

import com.vmware.srm.client.groups.wizard.addEditGroup.data.specs.VvolGroupReconfigureSpec;
import com.vmware.srm.client.groups.wizard.addEditGroup.data.vvol.VvolReplicationGroupData;
import com.vmware.vim.binding.dr.replication.VmProtectionGroup;
import com.vmware.vim.binding.dr.vvolProvider.GroupSettings;
import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;

import java.util.Arrays;

import org.apache.commons.lang.ArrayUtils;

/**
 * ReconfigureVmGroupTask for VVol protection group
 * <p>
 * Reconfigures the name, description and replication groups of the group
 * </p>
 */
public class ReconfigureVvolGroupTask extends ReconfigureVmGroupTask {

   private VvolGroupReconfigureSpec _spec;

   public ReconfigureVvolGroupTask(VmProtectionGroup group, VvolGroupReconfigureSpec spec) {
      super(group);
      _spec = spec;
   }

   @Override
   protected VmProtectionGroup.Settings updateSettings(VmProtectionGroup.Settings currentSettings) {
      GroupSettings groupSettings = (GroupSettings) currentSettings.providerSettings;
      VvolReplicationGroupData[] replicationGroupData = _spec.getReplicationGroupData();
      // Each spec entry contributes its replication group id in order; for example, two entries
      // give a two-element array. With null or no entries the field is set to null rather than to
      // an empty array.
      groupSettings.replicationGroups =
         ArrayUtils.isNotEmpty(replicationGroupData)
            ? Arrays.stream(replicationGroupData)
            .map(VvolReplicationGroupData::getReplicationGroup)
            .toArray(ReplicationGroupId[]::new)
            : null;
      currentSettings.name = _spec.getName();
      currentSettings.description = _spec.getDescription();
      currentSettings.providerSettings = groupSettings;
      return currentSettings;
   }
}
