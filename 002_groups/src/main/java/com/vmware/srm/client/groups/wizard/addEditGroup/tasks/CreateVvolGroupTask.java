/*
 * Creates a VVol protection group through the inherited create flow and supplies the follow-up
 * step that protects its VMs. The protect step is limited to the VMs listed in the spec's
 * replication group data, gathered from every replication group into one set.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup.tasks;

import com.vmware.srm.client.groups.wizard.addEditGroup.data.specs.VvolGroupCreateSpec;
import com.vmware.srm.client.groups.wizard.addEditGroup.data.vvol.VvolVmInfoData;
import com.vmware.srm.client.infrastructure.commonData.OperationResult;
import com.vmware.srm.client.infrastructure.requestHandlers.context.DrRequestContext;
import com.vmware.vim.binding.dr.replication.VmProtectionGroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;

/**
 * Task which creates a VVol group and then protects the replicated vms in it.
 */
public class CreateVvolGroupTask extends CreateVmGroupTask<VvolGroupCreateSpec> {


   public CreateVvolGroupTask(VvolGroupCreateSpec createSpec, OperationResult result,
         DrRequestContext<?> opContext) {
      super(createSpec, result, opContext);
   }

   @Override
   protected ProtectVmsTask getProtectVmsTask(VmProtectionGroup group) {
      // With no replication group data there are no VMs to protect, so no protect task is
      // returned.
      if (ArrayUtils.isEmpty(_spec.getReplicationGroupData())) {
         return null;
      }
      // Duplicate VM references across replication groups collapse in the set, so each VM is
      // passed once.
      Set<ManagedObjectReference> replicatedVms = Arrays.stream(_spec.getReplicationGroupData())
         .flatMap(replGroupData -> replGroupData.getVmInfos().stream())
         .map(VvolVmInfoData::getVmRef)
         .collect(Collectors.toSet());
      return new ProtectReplicatedVmsTask(group, _view, replicatedVms);
   }
}
