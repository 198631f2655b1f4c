/*
 * Computes statuses for protection groups by splitting the requested references by type.
 * References of type "DrReplicationVmProtectionGroup" go to VmpgsStatusProvider, and every other
 * reference is treated as a storage-provider group and goes to SppgsStatusProvider. Both providers
 * are called on each request, and their results are combined once both promises complete. Results
 * are carried in GroupToStatusWithErrors, which holds the reference-to-status pairs together with
 * the exceptions gathered along the way. The single-reference overload reuses the array path.
 */
package com.vmware.srm.client.groups.providers;

import com.vmware.dr.client.shared.data.groups.GroupStatus;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.groups.util.data.GroupStatusResultError;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calculates the status of the
 * {@code DrReplicationVmProtectionGroup, DrStorageProtectionGroup} group.
 */
public class GroupStatusProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(GroupStatusProvider.class);

    /**
     * Represent the status for group.
     */
    public static class GroupToStatus {
        private final ManagedObjectReference _moref;
        private final GroupStatus _groupStatus;

        GroupToStatus(ManagedObjectReference moref, GroupStatus status) {
            _moref = moref;
            _groupStatus = status;
        }

        public ManagedObjectReference getRef() {
            return _moref;
        }

        public GroupStatus getStatus() {
            return _groupStatus;
        }
    }

    /**
     * Holds information and errors for retrieved statuses of groups.
     */
    public static class  GroupToStatusWithErrors {
        /**
         * Both lists are stored exactly as passed, without copying.
         */
        private final List<GroupToStatus> _groupToStatuses;
        private final List<Exception> _exceptions;

        GroupToStatusWithErrors(List<GroupToStatus> groupToStatuses, List<Exception> exceptions) {
            _groupToStatuses = groupToStatuses;
            _exceptions = exceptions;
        }

        public List<GroupToStatus> getGroupToStatuses() {
            return _groupToStatuses;
        }

        public List<Exception> getExceptions() {
            return _exceptions;
        }

        /**
         * Builds new lists with the entries of first ahead of those of second and leaves both
         * inputs unchanged; for example, merging statuses [a] and [b, c] gives [a, b, c].
         */
        public static GroupToStatusWithErrors merge(GroupToStatusWithErrors first, GroupToStatusWithErrors second) {
            List<GroupToStatus> groupToStatuses = new ArrayList<>();
            groupToStatuses.addAll(first.getGroupToStatuses());
            groupToStatuses.addAll(second.getGroupToStatuses());
            List<Exception> exceptions = new ArrayList<>();
            exceptions.addAll(first.getExceptions());
            exceptions.addAll(second.getExceptions());
            return new GroupToStatusWithErrors(groupToStatuses, exceptions);
        }
    }

    /**
     * Pairs a mo reference with the error that occurred while calculating its status.
     */
    static class MorefToGroupStatusResultError {
        private final ManagedObjectReference _moref;
        private final GroupStatusResultError _groupStatusResultError;

        MorefToGroupStatusResultError(ManagedObjectReference moref, GroupStatusResultError resultError) {
            _moref = moref;
            _groupStatusResultError = resultError;
        }

        ManagedObjectReference getMoref() {
            return _moref;
        }

        GroupStatusResultError getResultError() {
            return _groupStatusResultError;
        }
    }

    /**
     * Obtains the status of specified {@code DrReplicationVmProtectionGroup, DrStorageProtectionGroup}.
     */
    public static Promise<GroupStatus> getStatus(ManagedObjectReference groupRef,
                                                 ServersView view) {
        Validate.notNull(groupRef, "groupRef");
        Validate.notNull(view, "view");

        // reuse status for collection
        Promise<GroupToStatusWithErrors> resultPromise = getStatus(new ManagedObjectReference[]{groupRef}, view);
        // An empty status list maps to GroupStatus.Unknown and any collected exceptions are
        // dropped here; otherwise the first entry is returned, since a single reference was
        // requested.
        return resultPromise.thenApply(result -> result.getGroupToStatuses().isEmpty() ?
                GroupStatus.Unknown :
                result.getGroupToStatuses().get(0).getStatus());
    }

    /**
     * Calculates status of {@code DrReplicationVmProtectionGroup, DrStorageProtectionGroup}'s.
     */
    public static Promise<GroupToStatusWithErrors> getStatus(ManagedObjectReference[] refs, ServersView view) {

        // A null or empty array is rejected here before any retrieval starts.
        Validate.notEmpty(refs, "refs");
        Validate.notNull(view, "view");

        // split VM based groups and generic storage provider groups
        List<ManagedObjectReference> vmGroups = new ArrayList<>();
        List<ManagedObjectReference> spGroups = new ArrayList<>();

        for (ManagedObjectReference groupRef : refs) {
            // The match is on the exact type string, so any other type lands in the
            // storage-provider list; refs [VM a, storage b, VM c] give vmGroups [a, c] and
            // spGroups [b].
            if ("DrReplicationVmProtectionGroup".equals(groupRef.getType())) {
                vmGroups.add(groupRef);
            } else {
                // generic storage provider group
                spGroups.add(groupRef);
            }
        }
        LOGGER.trace("Get groups status: VMPGs: {}; SPPGs: {}.", vmGroups.size(), spGroups.size());

        // Both providers are called even when their list is empty.
        Promise<GroupToStatusWithErrors> sppgResultPromise =
                SppgsStatusProvider.getSpGroupsStatus(spGroups, view);
        Promise<GroupToStatusWithErrors> vmpgResultPromise =
                VmpgsStatusProvider.getVmGroupsStatus(vmGroups, view);

        // thenCombine waits for both promises, and in the merged result the storage-provider
        // entries come before the VM entries.
        return sppgResultPromise.thenCombine(vmpgResultPromise, (sppgResult, vmpgResult) -> {
            GroupToStatusWithErrors pgResult = GroupToStatusWithErrors.merge(sppgResult, vmpgResult);
            return new GroupToStatusWithErrors(pgResult.getGroupToStatuses(), pgResult.getExceptions());
        });
    }
}
