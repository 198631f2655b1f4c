/*
 * Lists the storage devices that belong to one protection group. It first reads the group's
 * providerDetails property and derives the replicated array pair from it. Recovery details need an
 * authenticated SRM connection before the pair is used, while protection details give the pair
 * directly. It then dispatches the "getStorageDevices" request for that pair and keeps only
 * devices whose protection group equals the input group. A null pair ends in an empty list.
 */
package com.vmware.srm.client.groups.storageDevices;

import com.vmware.dr.client.shared.storageDevices.data.StorageDeviceData;
import com.vmware.dr.client.shared.storageDevices.data.StorageDevicesResponseData;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.connectivity.utils.ConnectivityUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.impl.common.SrmNotAuthenticatedException;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.dr.storageProvider.GroupProtectionDetails;
import com.vmware.vim.binding.dr.storageProvider.GroupRecoveryDetails;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Returns a list of {@link StorageDeviceData} which are protected by corresponding protection group.
 */
 @DrInputType(MoRefData.class)
public class GroupStorageDevicesDataHandler implements SrmRequestHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(GroupStorageDevicesDataHandler.class);

    @Override
    public Promise<? extends DrData> handle(DrData drData, SrmRequestContext ctx) {

        // MoRefData is used directly as a ManagedObjectReference, so it can be compared against
        // each device's protection group later.
        ManagedObjectReference group = ((MoRefData)drData);
        Promise<ProtectionGroup.ReplicationProviderGroupDetails> providerDetailsPromise =
                PCUtil.retrieveProperty(ctx.view(), group, "providerDetails");
        return providerDetailsPromise
                .thenCompose(providerDetails -> {
                    return getArrayPair(((SrmServersView)ctx.view()), group, providerDetails);
                }).thenCompose(arrayPair -> {
                    // With no array pair there is nothing to query, so the chain resolves to an
                    // empty list without dispatching.
                    if (arrayPair == null) {
                        return Promises.resolve(DrDataList.empty());
                    }
                    LOGGER.trace("Get storage devices for array pair [{}]", arrayPair);
                    // The dispatched request returns devices for the whole array pair, which may
                    // include devices of other groups. The filter keeps only those whose
                    // protection group equals this group. For example, if a pair holds devices of
                    // groups A and B, a request for A keeps only A's devices.
                    return ctx.<StorageDevicesResponseData>dispatch("getStorageDevices",
                            new MoRefData(arrayPair))
                            .thenApply(devicesResponse -> (DrDataList<StorageDeviceData>)devicesResponse.getStorageDevicesData().stream()
                                    .filter(device -> group.equals(device.getProtectionGroup()))
                                    .collect(DrDataList<StorageDeviceData>::new, ArrayList::add, ArrayList::addAll));
                });
    }

    /**
     * Chooses the array pair according to which kind of provider details the group reports.
     */
    private Promise<ManagedObjectReference> getArrayPair (
            SrmServersView view,
            ManagedObjectReference group,
            ProtectionGroup.ReplicationProviderGroupDetails providerDetails) {

        // Routing the check through Object makes the compiler accept the instanceof test and the
        // cast regardless of how the declared types relate.
        if ((Object) providerDetails instanceof GroupRecoveryDetails) {
            return ConnectivityUtil.getSrmConnectedData(group, view)
                    .thenApply(connectedData -> {
                        // The recovery-side pair is only returned when the SRM connection for the
                        // group is authenticated. Otherwise SrmNotAuthenticatedException is raised
                        // in place of a pair.
                        if (!connectedData.isAuthenticated()) {
                            throw new SrmNotAuthenticatedException();
                        }
                        return (((GroupRecoveryDetails) (Object) providerDetails).array);
                    });
        } else {
            // Any details that are not recovery details are treated as protection details, and
            // their array is wrapped in an already resolved promise.
            return Promises.resolve(((GroupProtectionDetails) providerDetails).array);
        }
    }
}
