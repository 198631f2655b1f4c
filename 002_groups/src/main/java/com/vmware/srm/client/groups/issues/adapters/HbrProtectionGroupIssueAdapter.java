/*
 * Reads the HBR group details for a VM protection group and produces one warning per associated VM
 * whose replication info carries a configuration error. Each warning uses that error's localized
 * message and links to the VMs view. Site selection follows the flag computed by the parent class
 * from the group state.
 */
package com.vmware.srm.client.groups.issues.adapters;

import com.vmware.dr.client.shared.issues.data.IssueInfo;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.hbrProvider.GroupDetails;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.constants.dr.replication.VM_PROTECTION_GROUP;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;

/**
 * Adapter for HBR issues.
 */
public class HbrProtectionGroupIssueAdapter extends VmProtectionGroupIssueAdapter {
   public HbrProtectionGroupIssueAdapter(SrmServersView view) {
      super(view);
   }

   @Override
   protected List<IssueInfo> getProviderConfigurationIssues(
         PcResult pcResults,
         ManagedObjectReference groupRef,
         boolean isGroupFromProtectedSite) {
      // The local path is used when the group is in a protected-site state and the peer path
      // otherwise; both paths are in the parent's fetched property list.
      GroupDetails providerDetails = null;

      if (isGroupFromProtectedSite) {
         providerDetails = (GroupDetails) pcResults.getProperty(groupRef, "providerDetails");
      } else {
         providerDetails =
               (GroupDetails) pcResults.getProperty(groupRef, VM_PROTECTION_GROUP.PEER_.PROVIDER_DETAILS);
      }

      if (providerDetails == null || ArrayUtils.isEmpty(providerDetails.associatedVm)) {
         return Collections.emptyList();
      }

      // VMs without replication info or without a configuration error are skipped, so three VMs of
      // which one has an error give a single issue.
      return Arrays.stream(providerDetails.associatedVm)
            .filter(vmInfo -> vmInfo.replicationInfo != null
                  && vmInfo.replicationInfo.configurationError != null)
            .map(vmInfo -> createIssueInfo(
                        groupRef,
                        vmInfo.replicationInfo.configurationError.getLocalizedMessage(),
                        "viewVmpgVms"))
            .collect(Collectors.toList());
   }
}
