/*
 * Status provider for array-based groups that reads VM counts and configuration issues from
 * GroupProtectionDetails.
 */
package com.vmware.srm.client.groups.providers;

import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.vim.binding.dr.storageProvider.GroupProtectionDetails;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.apache.commons.lang.ArrayUtils;

public class AbrGroupStatusProvider extends VmGroupStatusProvider<GroupProtectionDetails> {
    public AbrGroupStatusProvider(ManagedObjectReference group,
                                  PcResult pcResult,
                                  GroupProtectionDetails providerDetails) {
        super(group, pcResult, providerDetails);
    }

    @Override
    protected int getUnprotectedVmsCount(int protectedVmsCount) {
        // The unprotected count is every listed VM minus the protected count, so 5 listed and 3
        // protected gives 2; with no VM array the count is 0.
        return _providerDetails.vm != null ?
                _providerDetails.vm.length - protectedVmsCount :
                0;
    }

    @Override
    protected boolean hasProviderIssues() {
        // A single configuration issue entry counts as a provider issue; a null or empty array
        // does not.
        return ArrayUtils.isNotEmpty(_providerDetails.configurationIssue);
    }
}
