/*
 * Reads the ABR provider details for a VM protection group and turns each group-level
 * configuration issue into a warning that links to the group's VMs view. The parent class has
 * already fetched both the local and the peer details path in one property retrieval. It has also
 * decided from the group state which of the two applies, so this method only picks the matching
 * path and filters.
 */
package com.vmware.srm.client.groups.issues.adapters;

import com.vmware.dr.client.shared.issues.data.IssueInfo;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.storageProvider.GroupProtectionDetails;
import com.vmware.vim.binding.dr.storageProvider.fault.VmProtectionIssue;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.constants.dr.replication.VM_PROTECTION_GROUP;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;

/**
 * Adapter for ABR VM protection group issues.
 */
public class AbrProtectionGroupIssueAdapter extends VmProtectionGroupIssueAdapter {
   public AbrProtectionGroupIssueAdapter(SrmServersView view) {
      super(view);
   }

   @Override
   protected List<IssueInfo> getProviderConfigurationIssues(
         PcResult pcResults,
         ManagedObjectReference groupRef,
         boolean isGroupFromProtectedSite) {
      // Both lookups read from the same PcResult, so switching paths needs no further remote call.
      GroupProtectionDetails providerDetails = null;

      if (isGroupFromProtectedSite) {
         providerDetails = (GroupProtectionDetails) pcResults.getProperty(groupRef, "providerDetails");
      } else {
         providerDetails =
               (GroupProtectionDetails) pcResults.getProperty(
                     groupRef,
                     VM_PROTECTION_GROUP.PEER_.PROVIDER_DETAILS);
      }

      // A missing details object or a null or empty issue array gives an empty list rather than
      // null, so the caller always gets a list to wrap.
      if (providerDetails == null || ArrayUtils.isEmpty(providerDetails.configurationIssue)) {
         return Collections.emptyList();
      }

      // VM-level issues are reported separately
      return Arrays.stream(providerDetails.configurationIssue)
            .filter(issue -> !(issue instanceof VmProtectionIssue))
            .map(issue -> createIssueInfo(
                        groupRef,
                        issue.getLocalizedMessage(),
                        "viewVmpgVms"))
            .collect(Collectors.toList());
   }
}
