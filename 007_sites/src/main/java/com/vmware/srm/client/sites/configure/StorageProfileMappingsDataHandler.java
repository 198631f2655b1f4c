/*
 * Serves storage-policy mapping requests for one SRM site of a pair, or placeholder mappings for
 * the local site only. handle picks the path. For ordinary mappings, the mappings of both servers
 * are fetched in parallel through their inventory mappers. buildData then turns the selected
 * side's mappings into StorageProfileMappingData, resolves policy names from both vCenters'
 * storage policy lists, and marks each mapping's reverse state against the other side's mappings.
 * Failed server, mapper or mapping lookups reject the result, while a failed name lookup only
 * yields an empty name map.
 */
package com.vmware.srm.client.sites.configure;

import com.vmware.dr.client.shared.data.mappings.InventoryMappingData;
import com.vmware.dr.client.shared.data.mappings.InventoryMappingType;
import com.vmware.dr.client.shared.data.mappings.InventoryMappingsViewData;
import com.vmware.dr.client.shared.data.mappings.StorageProfileMappingData;
import com.vmware.dr.client.shared.datastores.data.StoragePolicyListItemData;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.infrastructure.utils.VcVmodlUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.sites.SiteL10N;
import com.vmware.srm.client.sites.configure.data.InventoryMappingHelper;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmPairSetup;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.InventoryMapper;
import com.vmware.vim.binding.dr.InventoryMapperBase;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bound to InventoryMappingsViewData input; handle casts the input to that type without a check.
 */
@DrInputType(value = InventoryMappingsViewData.class)
public class StorageProfileMappingsDataHandler implements SrmRequestHandler {

    private final Logger LOGGER =
            LoggerFactory.getLogger(StorageProfileMappingsDataHandler.class);
    /**
     * Request name dispatched through the context to list the storage policies under a vCenter
     * root folder.
     */
    private final String STORAGE_POLICY_LIST_REQUEST = "getStoragePolicyList";

    @Override
    public Promise<? extends DrData> handle(DrData input, SrmRequestContext context) {
        InventoryMappingsViewData data = (InventoryMappingsViewData) input;
        boolean isLocal = data.isLocalServer();
        boolean isPlaceholderMappings = data.isPlaceholderMappings();
        // The server guid is read only for this log line: the local case casts
        // context.extServer(), the other casts the pair setup and takes its peer guid.
        LOGGER.trace("Get storage policy mappings for server with guid: [{}], local: [{}] ",
                isLocal
                        ? ((SrmServer) context.extServer()).guid()
                        : ((SrmPairSetup) context.pairSetup()).pairServerGuid(),
                isLocal);

        // Placeholder mappings are served only for the local server; a remote request gets a
        // rejected promise carrying a localized UnsupportedOperationException, not a thrown
        // exception.
        if (isPlaceholderMappings) {
            if (!isLocal) {
                return Promises
                        .reject(new UnsupportedOperationException(
                                SiteL10N.localize("placeholdermappings.not.supported")));
            }
            return retrievePlaceholderStoragePolicyMappings(context);
        }
        return retrieveStoragePolicyMappings(context, isLocal);
    }

    private Promise<? extends DrData> retrieveStoragePolicyMappings(SrmRequestContext context,
            boolean isLocal) {
        // With isLocal true, the first lookup below calls TopologyUtil.getSrmServer(context,
        // false) and the second calls getSrmServer(context, true). buildData receives the first
        // result as its "local" mappings and the second as "remote".
        SrmServersView view = (SrmServersView) context.view();
        Promise<InventoryMapperBase.StorageProfileMapping[]> storateProfileMappingsPromise = getStorageProfileMappings(
                context, isLocal, view);
        Promise<InventoryMapperBase.StorageProfileMapping[]> remoteStorageProfileMappingsPromise = getStorageProfileMappings(
                context, !isLocal, view);

        // Both lookups are started before combining, so they run concurrently; if either rejects,
        // the combined promise rejects and buildData never runs.
        return storateProfileMappingsPromise.thenCombineCompose(
                remoteStorageProfileMappingsPromise,
                (storageProfileMappings, remoteStorageProfileMappings) -> buildData(context,
                        isLocal,
                        storageProfileMappings,
                        remoteStorageProfileMappings));
    }

    private Promise<? extends DrData> retrievePlaceholderStoragePolicyMappings(
            SrmRequestContext context) {
        return PlaceholderMappingDataUtil.getMappings(context,
                InventoryMappingType.StorageProfile);
    }

    /**
     * The flag is negated before TopologyUtil.getSrmServer, the same way buildData turns isLocal
     * into isPeer for TopologyUtil.getVc.
     */
    private Promise<InventoryMapperBase.StorageProfileMapping[]> getStorageProfileMappings(SrmRequestContext context,
            boolean local, SrmServersView view) {
        return TopologyUtil.getSrmServer(context, !local)
                .thenCompose(srmServer -> InventoryMappingUtil.getInventoryMapper(view, srmServer))
                .thenCompose(this::getStorageProfileMappings);
    }

    private Promise<InventoryMapperBase.StorageProfileMapping[]> getStorageProfileMappings(
            InventoryMapper inventoryMapper) {
        // Bridges the callback-style mapper call to a Promise: the FuturePromise is passed as the
        // result callback and completes when the mapper responds.
        FuturePromise<InventoryMapperBase.StorageProfileMapping[]> storageProfileMappingsFP = new FuturePromise<>();
        inventoryMapper.getStorageProfileMappings(storageProfileMappingsFP);

        return storageProfileMappingsFP;
    }

    private Promise<DrDataList<InventoryMappingData>> buildData(SrmRequestContext context,
            Boolean isLocal,
            InventoryMapperBase.StorageProfileMapping[] localStorageProfileMappings,
            InventoryMapperBase.StorageProfileMapping[] remoteStorageProfileMappings) {
        // Null or empty selected-side mappings short-circuit to an empty list; the other side's
        // mappings are then ignored and no policy names are fetched.
        if (ArrayUtils.isEmpty(localStorageProfileMappings)) {
            return Promises.resolve(DrDataList.empty());
        }

        List<StorageProfileMappingData> data = toInventoryMappingData(localStorageProfileMappings);
        boolean isPeer = !isLocal;
        // Protected ids get their names from the vCenter chosen by isPeer, and recovery ids from
        // the other vCenter, mirroring which SRM server supplied the mappings.
        Promise<Map<String, String>> localProfileIdToNameMapPr = TopologyUtil
                .getVc(context, isPeer)
                .thenCompose(localVc -> getSiteMappedStorageProfiles(context, localVc.guid()));

        Promise<Map<String, String>> remoteProfileIdToNameMapPr = TopologyUtil
                .getVc(context, !isPeer)
                .thenCompose(remoteVc -> getSiteMappedStorageProfiles(context, remoteVc.guid()));

        return localProfileIdToNameMapPr.thenCombine(remoteProfileIdToNameMapPr,
                (localProfileIdToNameMap, remoteProfileIdToNameMap) -> {
                    // Maps the other side's protected id to its recovery id. A mapping becomes Yes
                    // when its recovery id maps back to its protected id, Different when it maps
                    // elsewhere, and No when the recovery id is absent.
                    Map<String, String> remoteProFileIdToProfileIdMap = InventoryMappingHelper
                            .getPairedProfileIdToProfileIdMap(
                                    remoteStorageProfileMappings);
                    DrDataList<InventoryMappingData> drDataList = new DrDataList<>();
                    // Each mapping is changed in place, getting MoRef-style holders, names and
                    // reverse state; an id without a name gets a localized not-found text.
                    data.forEach(
                            mapping -> InventoryMappingHelper.addProfileDataToMapping(
                                    mapping,
                                    localProfileIdToNameMap,
                                    remoteProfileIdToNameMap,
                                    remoteProFileIdToProfileIdMap));

                    drDataList.addAll(data);
                    return drDataList;

                });
    }

    private List<StorageProfileMappingData> toInventoryMappingData(
            InventoryMapperBase.StorageProfileMapping[] storageProfileMappings) {
        return Arrays.stream(storageProfileMappings)
                .map(storageProfileMapping -> toInventoryMappingData(storageProfileMapping))
                .collect(Collectors.toList());
    }

    private Promise<Map<String, String>> getSiteMappedStorageProfiles(SrmRequestContext context,
            String vcGuid) {
        MoRefData moRefData = new MoRefData(VcVmodlUtil.getRootFolder(vcGuid));

        Promise<DrDataList<StoragePolicyListItemData>> storagePolicyCheck = context
                .dispatch(STORAGE_POLICY_LIST_REQUEST, moRefData);

        // materialize turns a rejected dispatch into a result object, so a failed lookup is only
        // logged and yields an empty map, and names fall back to not-found text.
        return storagePolicyCheck.materialize().thenApply(profiles -> {
            if (!profiles.isSuccessful()) {
                LOGGER.warn("Failed to retrieve storage profiles names:",
                        profiles.getError());
                return Collections.emptyMap();
            } else {
                DrDataList<StoragePolicyListItemData> result = profiles.getResult();
                if (result == null) {
                    return Collections.emptyMap();
                }
                // Collectors.toMap throws IllegalStateException on a repeated policy id and
                // NullPointerException on a null name, which rejects the returned promise.
                return result
                        .stream()
                        .collect(Collectors.toMap(
                                StoragePolicyListItemData::getStoragePolicyId,
                                StoragePolicyListItemData::getName));
            }
        });
    }

    private StorageProfileMappingData toInventoryMappingData(
            InventoryMapperBase.StorageProfileMapping storageProfileMapping) {
        StorageProfileMappingData storageProfileMappingData = new StorageProfileMappingData();

        // Primary becomes protected and secondary becomes recovery; both ends must be non-null,
        // since their profile and site ids are read directly.
        InventoryMapperBase.StorageProfile primaryObject = storageProfileMapping.getPrimaryObject();
        InventoryMapperBase.StorageProfile secondaryObject = storageProfileMapping.getSecondaryObject();
        storageProfileMappingData.setProtectedProfileId(primaryObject.getProfileId());
        storageProfileMappingData.setRecoveryProfileId(secondaryObject.getProfileId());
        storageProfileMappingData.setProtectedSiteId(primaryObject.getSiteId());
        storageProfileMappingData.setRecoverySiteId(secondaryObject.getSiteId());

        return storageProfileMappingData;
    }

}
