/*
 * Gathers every error and warning that the VVOL provider reports for one protection group and
 * turns each one into an IssueInfo through the inherited createIssueInfo.
 * getProviderConfigurationIssues first works out which of the group's two provider-details
 * properties describes the protected side and which describes the recovery side. It then passes
 * them to private helpers, each of which returns an empty list when data is missing, and joins
 * their results in a fixed order. Errors for protected VMs and unprotected VMs come only from the
 * protected side, while fault errors, fault warnings and replication-group errors come from both
 * sides.
 */
package com.vmware.srm.client.groups.issues.adapters;

import com.vmware.dr.client.shared.issues.data.IssueInfo;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.vvolProvider.GroupDetails;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.constants.dr.replication.VM_PROTECTION_GROUP;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;

/**
 * IssueAdapter for VVOL PGs
 */
public class VvolProtectionGroupIssueAdapter extends VmProtectionGroupIssueAdapter {

    public VvolProtectionGroupIssueAdapter(SrmServersView srmServersView) {
        super(srmServersView);
    }

    /**
     * Action id the parent uses for VM views; the helpers below pass this same literal string when
     * they build VM and fault issues.
     */
    @Override
    protected String getVmsViewActionId() {
        return "viewVvolVms";
    }

    /**
     * Collects the errors and warnings reported by the VVOL provider.
     * VVOL provider has different entity details than DR provider
     * so we need an additional processing to check for issues.
     *
     * @param pcResults result set from PC
     * @param groupRef group managed object reference
     * @param isGroupFromProtectedSite is the group from protected or recovery site
     * @return all issues for the group
     */
    @Override
    protected List<IssueInfo> getProviderConfigurationIssues(PcResult pcResults,
                                                             ManagedObjectReference groupRef,
                                                             boolean isGroupFromProtectedSite) {
        // If current group is not from protected site, then the protected site
        // details are taken from the peer provider details
        GroupDetails protectedGroupDetails = isGroupFromProtectedSite ?
                (GroupDetails) pcResults.getProperty(groupRef, "providerDetails") :
                (GroupDetails) pcResults.getProperty(groupRef, VM_PROTECTION_GROUP.PEER_.PROVIDER_DETAILS);

        // Mirror of the choice above: a protected-site group finds the recovery details under the
        // peer property, and a recovery-site group finds them under its own "providerDetails". For
        // example, when isGroupFromProtectedSite is false, the protected details come from the
        // peer and the recovery details come from the group itself.
        GroupDetails recoveryGroupDetails = isGroupFromProtectedSite ?
                (GroupDetails) pcResults.getProperty(groupRef, VM_PROTECTION_GROUP.PEER_.PROVIDER_DETAILS) :
                (GroupDetails) pcResults.getProperty(groupRef, "providerDetails");

        // The result is empty only when both sides lack details; if just one side is null, the
        // helpers below add nothing for that side.
        if (protectedGroupDetails == null && recoveryGroupDetails == null) {
            return Collections.emptyList();
        }

        // Only VMs with a non-null sourceVmInfo and at least one error contribute, and each error
        // becomes its own issue, so a VM with three errors yields three issues.
        List<IssueInfo> protectedVmErrors = protectedGroupDetails != null
                && !ArrayUtils.isEmpty(protectedGroupDetails.vmDetails) ?
                // check for errors related to vms
                Arrays.stream(protectedGroupDetails.vmDetails)
                        .filter(vmDetails -> vmDetails.sourceVmInfo != null
                                && ArrayUtils.isNotEmpty(vmDetails.sourceVmInfo.errors))
                        .flatMap(vmDetails -> Arrays.stream(vmDetails.sourceVmInfo.errors))
                        .map(error -> createIssueInfo(groupRef, error.getLocalizedMessage(), "viewVvolVms"))
                        .collect(Collectors.toList()) :
                Collections.emptyList();

        // Unprotected VMs listed on the protected side are checked the same way, but the errors
        // array is read directly because there is no nested info object.
        List<IssueInfo> associatedVmErrors = protectedGroupDetails != null
                && !ArrayUtils.isEmpty(protectedGroupDetails.unprotectedVms) ?
                // check for errors related to associated vms
                Arrays.stream(protectedGroupDetails.unprotectedVms)
                        .filter(vmInfo -> ArrayUtils.isNotEmpty(vmInfo.errors))
                        .flatMap(vmInfo -> Arrays.stream(vmInfo.errors))
                        .map(error -> createIssueInfo(groupRef, error.getLocalizedMessage(), "viewVvolVms"))
                        .collect(Collectors.toList()) :
                Collections.emptyList();

        List<IssueInfo> replicationGroupErrors = getReplicationGroupErrors(groupRef, protectedGroupDetails);

        // Replication-group issues use the "viewVvolReplicationGroups" action instead of the VM
        // action.
        List<IssueInfo> peerReplicationGroupErrors = getReplicationGroupErrors(groupRef, recoveryGroupDetails);

        // check provider fault errors and warnings of both sites
        List<IssueInfo> providerIssues = new ArrayList<>(getProviderErrors(groupRef, protectedGroupDetails));
        // The returned order is protected errors, protected warnings, recovery errors, recovery
        // warnings, then protected and recovery replication-group errors, then protected VM errors
        // and finally unprotected-VM errors.
        providerIssues.addAll(getProviderWarnings(groupRef, protectedGroupDetails));
        providerIssues.addAll(getProviderErrors(groupRef, recoveryGroupDetails));
        providerIssues.addAll(getProviderWarnings(groupRef, recoveryGroupDetails));
        providerIssues.addAll(replicationGroupErrors);
        providerIssues.addAll(peerReplicationGroupErrors);
        providerIssues.addAll(protectedVmErrors);
        providerIssues.addAll(associatedVmErrors);

        return providerIssues;
    }

    /**
     * Maps each entry of faults.errors to an issue; a null details object, null faults or an empty
     * errors array yields an empty list.
     */
    private List<IssueInfo> getProviderErrors(ManagedObjectReference group, GroupDetails providerDetails) {
        return providerDetails != null
                && providerDetails.faults != null
                && !ArrayUtils.isEmpty(providerDetails.faults.errors) ?
                Arrays.stream(providerDetails.faults.errors)
                        .map(error -> createIssueInfo(group, error.getLocalizedMessage(), "viewVvolVms"))
                        .collect(Collectors.toList()) :
                Collections.emptyList();
    }

    /**
     * Works like getProviderErrors but reads faults.warnings; these become issues with the VM
     * action id, and nothing here marks them as warnings.
     */
    private List<IssueInfo> getProviderWarnings(ManagedObjectReference group, GroupDetails providerDetails) {
        return providerDetails != null
                && providerDetails.faults != null
                && !ArrayUtils.isEmpty(providerDetails.faults.warnings) ?
                Arrays.stream(providerDetails.faults.warnings)
                        .map(error -> createIssueInfo(group, error.getLocalizedMessage(), "viewVvolVms"))
                        .collect(Collectors.toList()) :
                Collections.emptyList();
    }

    /**
     * Flattens the errors of every replication group that has any; the filter skips groups whose
     * errors array is null or empty.
     */
    private List<IssueInfo> getReplicationGroupErrors(ManagedObjectReference group, GroupDetails providerDetails) {
        return providerDetails != null
                && !ArrayUtils.isEmpty(providerDetails.replicationGroups) ?
                Arrays.stream(providerDetails.replicationGroups)
                        .filter(replicationGroupInfo -> ArrayUtils.isNotEmpty(replicationGroupInfo.errors))
                        .flatMap(replicationGroupInfo -> Arrays.stream(replicationGroupInfo.errors))
                        .map(error -> createIssueInfo(group, error.getLocalizedMessage(), "viewVvolReplicationGroups"))
                        .collect(Collectors.toList()) :
                Collections.emptyList();
    }
}
