/*
 * Extends vVol provider-settings export so that, besides the inherited group details, it records
 * each protected VM's exported id and the device group ids of its replication groups. The
 * constructor hands pcResult and both domain-info arrays to the base class unchanged.
 * convertGroupDetails runs the base conversion first. It then builds one IeVvolVmDetails per VM
 * that has source VM info and stores the resulting list on the group.
 */
package com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups;

import com.vmware.srm.client.impex.configurables.groups.VvolProviderSettingsConverter;
import com.vmware.srm.client.impex.tool.IdBuilder;
import com.vmware.srm.client.impex.tool.ImpexExportSrmContext;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.vvol.IeVvolVmDetails;
import com.vmware.vim.binding.dr.vvolProvider.DomainInfo;
import com.vmware.vim.binding.dr.vvolProvider.GroupDetails;
import com.vmware.vim.binding.dr.vvolProvider.ReplicationGroupInfo;
import com.vmware.vim.binding.dr.vvolProvider.VmDetails;
import com.vmware.vim.binding.vim.vm.replication.DeviceGroupId;
import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;

public class GnrVvolProviderSettingsConverter extends VvolProviderSettingsConverter<IeGnrVmProtectionGroup> {

   public GnrVvolProviderSettingsConverter(
         PcResult pcResult,
         DomainInfo[] localDomainInfos,
         DomainInfo[] remoteDomainInfos) {
      super(pcResult, localDomainInfos, remoteDomainInfos);
   }

   /**
    * Ids are built by the IdBuilder taken from ImpexExportSrmContext, so that context must be set
    * up before this runs.
    */
   @Override
   protected void convertGroupDetails(IeGnrVmProtectionGroup ieProtectionGroup, GroupDetails vvolDetails) {
      super.convertGroupDetails(ieProtectionGroup, vvolDetails);

      IdBuilder idBuilder = ImpexExportSrmContext.getIdBuilder();
      VmDetails[] vmDetails = vvolDetails.getVmDetails();
      // A null or empty vmDetails array skips the setter, so vvolVmDetails keeps its previous
      // value, which is null on a fresh group.
      if (ArrayUtils.isNotEmpty(vmDetails)) {
         List<IeVvolVmDetails> vvolVmDetails = Arrays.stream(vmDetails)
               .map(VmDetails::getSourceVmInfo)
               .filter(Objects::nonNull)
               .map(vmInfo -> {
                  // VmDetails entries whose source VM info is null were dropped by the filter
                  // above, so vmInfo is non-null here.
                  ReplicationGroupInfo[] vmInfoReplicationGroups = vmInfo.getReplicationGroups();
                  // A VM with no replication groups, whether the array is null or empty, gets a
                  // null id list rather than an empty one.
                  if (ArrayUtils.isEmpty(vmInfoReplicationGroups)) {
                     return new IeVvolVmDetails(idBuilder.buildId(vmInfo.getKey()), null);
                  }
                  // Device group ids keep the array order. For example, a VM in two replication
                  // groups yields a two-element list: first the id of the first group's device
                  // group, then the id of the second.
                  return new IeVvolVmDetails(
                     idBuilder.buildId(vmInfo.getKey()),
                     Arrays.stream(vmInfoReplicationGroups)
                           .map(ReplicationGroupInfo::getReplicationGroup)
                           .map(ReplicationGroupId::getDeviceGroupId)
                           .map(DeviceGroupId::getId)
                           .collect(Collectors.toList()));
               })
               .collect(Collectors.toList());
         ieProtectionGroup.setVvolVmDetails(vvolVmDetails);
      }
   }
}
