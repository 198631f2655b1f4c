/*
 * Builds the datastore-group entries for a protection group. The public method reads the group's
 * state and its peer group, picks whichever of the two is on the protected site, and then reads
 * that group's "providerDetails". From those details it marks each listed VM as protected and
 * hands the details to the factory and the spec helper. The result resolves to the assigned
 * datastore groups, followed by one entry for non-replicated datastores when such an entry exists.
 * All steps are chained on promises.
 */
package com.vmware.srm.client.groups.providers;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.groups.datastores.AssignedDatastoreGroupDataFactory;
import com.vmware.srm.client.groups.datastores.DatastoreGroupSpecHelper;
import com.vmware.srm.client.groups.wizard.addEditGroup.data.datastoreGroups.DatastoreGroupData;
import com.vmware.srm.client.groups.wizard.addEditGroup.data.server.AssignedDsGroupData;
import com.vmware.srm.client.infrastructure.exceptions.ExceptionUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.utils.ProtectionGroupUtil;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.dr.storageProvider.DatastoreGroup;
import com.vmware.vim.binding.dr.storageProvider.GroupProtectionDetails;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.constants.dr.replication.VM_PROTECTION_GROUP;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches details about datastore groups related to a protection group.
 */
public class DatastoreGroupsProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(DatastoreGroupsProvider.class);

    public Promise<List<DatastoreGroupData>> getAssignedDatastoreGroupsData(ManagedObjectReference group,
                                                                            SrmServersView view) {
        // Both properties come from one retrieval, so the branch below needs no second round trip.
        return PCUtil.retrieveProperties(view, group, new String[]{"state", VM_PROTECTION_GROUP.PEER_.GROUP})
                .thenCompose(pcResult -> {
                    ProtectionGroup.State state = (ProtectionGroup.State) pcResult.getProperty(group, "state");
                    boolean isInProtectedSiteState = ProtectionGroupUtil.isProtectionGroupInProtectedSiteState(state);

                    // Datastore groups are read from the protected-site side: from the given group
                    // if its state counts as protected-site, otherwise from its peer.
                    if (isInProtectedSiteState) {
                        return getAssignedDatastoreGroups(group, view);
                    }

                    ManagedObjectReference peerGroup = (ManagedObjectReference) pcResult.getProperty(group,
                            VM_PROTECTION_GROUP.PEER_.GROUP);
                    return getAssignedDatastoreGroups(peerGroup, view);
                });
    }

    private Promise<List<DatastoreGroupData>> getAssignedDatastoreGroups(ManagedObjectReference group,
                                                                                      SrmServersView view) {
        Promise<GroupProtectionDetails> providerDetailsPromise =
                PCUtil.retrieveProperty(view, group, "providerDetails");

        // The details promise goes through ExceptionUtil.checkNotAuthenticated before any of its
        // fields are read.
        return ExceptionUtil.checkNotAuthenticated(providerDetailsPromise)
                .thenCompose(providerDetails -> {
                    ManagedObjectReference array = providerDetails.array;
                    DatastoreGroup[] assignedDsGroups = providerDetails.datastoreGroup;
                    // Despite its name, this map is keyed by VM references: each VM in the details
                    // maps to true, and a null VM array leaves the map empty. The same map goes to
                    // both the factory and the assigned-group helper.
                    Map<ManagedObjectReference, Boolean> pgToProtectedMap = new HashMap<>();
                    if (providerDetails.vm != null) {
                        for (ManagedObjectReference vm : providerDetails.vm) {
                            pgToProtectedMap.put(vm, true);
                        }
                    }

                    AssignedDsGroupData assignedDsGroupData =
                            new AssignedDatastoreGroupDataFactory(providerDetails, pgToProtectedMap).create();

                    // A null datastore-group array is logged as zero groups.
                    LOGGER.info("Found {} assigned datastore groups for protection group [{}]",
                            assignedDsGroups == null ? 0 : assignedDsGroups.length, group.getValue());

                    Promise<List<DatastoreGroupData>> dsGroupsPromise = DatastoreGroupSpecHelper
                            .createAssignedDsGroups(assignedDsGroups, view, assignedDsGroupData, pgToProtectedMap);

                    // This is computed before the assigned groups resolve so the closure below can
                    // capture it; a null result means there is no non-replicated entry to add.
                    DatastoreGroupData notReplicatedDsGroupSpec = DatastoreGroupSpecHelper
                            .getNotReplicatedDsGroupSpec(assignedDsGroupData, array);

                    return dsGroupsPromise.thenApply(result -> {
                        if (notReplicatedDsGroupSpec == null) {
                            return result;
                        }

                        // The helper's list is copied before the add, so that list is never
                        // changed, and the non-replicated entry always goes last.
                        List<DatastoreGroupData> datastoreGroups = new ArrayList<>(result);
                        LOGGER.info("Found non-replicated datastore group with {} items",
                                notReplicatedDsGroupSpec.getChildren() == null ? 0 : notReplicatedDsGroupSpec.getChildren().size());
                        datastoreGroups.add(notReplicatedDsGroupSpec);
                        return datastoreGroups;
                    });
                });
    }

}
