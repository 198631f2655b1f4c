package com.vmware.srm.client.sites.configure.data;

import com.vmware.dr.client.shared.data.mappings.InventoryMappingData;
import com.vmware.dr.client.shared.data.mappings.StorageProfileMappingData;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.sites.SiteL10N;
import com.vmware.srm.client.sites.configure.InventoryMappingUtil;
import com.vmware.vim.binding.dr.InventoryMapperBase;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;

/**
 * Works out whether each local mapping is mirrored by a mapping on the paired site, both for
 * object references and for storage profile ids.
 */
public class InventoryMappingHelper {
    private static final String NOT_FOUND_KEY = "inventoryMappings.error.notFound";

    /**
     * Map to lookup reverse recovery mappings.
     */
    public final Map<ManagedObjectReference, ManagedObjectReference> secondaryToPrimary;

    /**
     * Keep track of unnamed MoRefs. It is necessary to keep track of MoRefs that are already
     * unnamed to prevent multiple server request to get their name.
     */
    public final Set<ManagedObjectReference> unnamedMoRefs;

    /**
     * The lookup is built once here; unnamedMoRefs starts empty and grows as manageReverseMapping
     * finds different reverse objects. The list must not be null.
     */
    public InventoryMappingHelper(List<? extends InventoryMappingData> remoteNetworkMappings) {
        this.secondaryToPrimary = buildSecondaryToPrimaryMap(remoteNetworkMappings);
        this.unnamedMoRefs = new HashSet<>();
    }

    /**
     * Builds a map from the paired site mappings: maps each primary object of the paired site
     * to its secondary object.
     *
     * @param remoteNetworkMappings - remote network mappings
     * @return map from the paired site's primary object to its secondary object
     */
    private Map<ManagedObjectReference, ManagedObjectReference> buildSecondaryToPrimaryMap(
            List<? extends InventoryMappingData> remoteNetworkMappings) {
        if (remoteNetworkMappings.isEmpty()) {
            return Collections.emptyMap();
        }

        // Keys are the paired site's primary objects. Collectors.toMap throws if two paired
        // mappings share a primary object or if a secondary object is null.
        return remoteNetworkMappings.stream().collect(Collectors.toMap(
                InventoryMappingData::getPrimaryObject,
                InventoryMappingData::getSecondaryObject));
    }

    public static void addProfileDataToMapping(StorageProfileMappingData mapping,
            Map<String, String> localProfileIdToNameMap,
            Map<String, String> remoteProfileIdToNameMap,
            Map<String, String> remoteProFileIdToProfileIdMap) {
        String primaryId = mapping.getProtectedProfileId();
        String secondaryId = mapping.getRecoveryProfileId();

        String primaryName = localProfileIdToNameMap
                .getOrDefault(primaryId,
                        SiteL10N.localize(NOT_FOUND_KEY, primaryId));

        String secondaryName = remoteProfileIdToNameMap
                .getOrDefault(secondaryId,
                        SiteL10N.localize(NOT_FOUND_KEY, secondaryId));

        // Stays null unless the reverse mapping points at a different local profile.
        String reverseObjectName = null;

        /*
         * For simplicity's sake we are using MoRef class to hold the profileManagedObjectReference
         * info. Please make sure to treat these as strings and not as actual profiles.
         */

        MoRefData localSiRef = new MoRefData(
                "StorageProfile",
                primaryId,
                mapping.getProtectedSiteId());
        MoRefData remoteSiRef = new MoRefData(
                "StorageProfile",
                secondaryId,
                mapping.getRecoverySiteId());
        mapping.setPrimaryObject(localSiRef);
        mapping.setSecondaryObject(remoteSiRef);
        mapping.setPrimaryObjectName(primaryName);
        mapping.setSecondaryObjectName(secondaryName);
        // Default until a matching entry on the paired site says otherwise.
        mapping.setHasReverseMappingType(InventoryMappingData.ReverseMappingType.No);

        // The paired site's primary id is this mapping's recovery id. Example: local A to B with
        // paired B to A gives Yes; paired B to C gives Different and looks up the name of C in the
        // local map.
        if (remoteProFileIdToProfileIdMap.containsKey(secondaryId)) {
            String reverseObjectId = remoteProFileIdToProfileIdMap.get(secondaryId);
            if (reverseObjectId.equals(primaryId)) {
                mapping.setHasReverseMappingType(InventoryMappingData.ReverseMappingType.Yes);
            } else {
                mapping.setHasReverseMappingType(
                        InventoryMappingData.ReverseMappingType.Different);
                reverseObjectName = localProfileIdToNameMap
                        .getOrDefault(reverseObjectId,
                                SiteL10N.localize(NOT_FOUND_KEY, reverseObjectId));
            }
        }

        // Called in all three cases; the name is null for Yes and No.
        InventoryMappingUtil.populateReverseMapping(mapping, reverseObjectName);
    }

    /**
     * A null or empty array gives an empty map. If several paired mappings share a primary id, the
     * last one wins.
     */
    public static Map<String, String> getPairedProfileIdToProfileIdMap(
            InventoryMapperBase.StorageProfileMapping[] pairedSiteMappings) {
        Map<String, String> pairedMappingsProfileIdMap = new HashMap<>();
        if (ArrayUtils.isNotEmpty(pairedSiteMappings)) {
            for (InventoryMapperBase.StorageProfileMapping profileMapping : pairedSiteMappings) {
                pairedMappingsProfileIdMap.put(profileMapping.primaryObject.profileId,
                        profileMapping.secondaryObject.profileId);
            }
        }
        return pairedMappingsProfileIdMap;
    }


    public void manageReverseMapping(InventoryMappingData mapping) {
        // Network is reversibly mapped only if the current recovery network is mapped to the
        // current protected network on the paired site.
        if ((mapping.getSecondaryObject() != null) && secondaryToPrimary
                .containsKey(mapping.getSecondaryObject())) {
            // Retrieve the protected network on the paired site.
            ManagedObjectReference reverseRecoveryObject = secondaryToPrimary.get(
                    mapping.getSecondaryObject());
            // Yes only when the paired site maps this recovery object back to this exact protected
            // object.
            if (reverseRecoveryObject.equals(mapping.getPrimaryObject())) {
                mapping.setHasReverseMappingType(InventoryMappingData.ReverseMappingType.Yes);
            } else {
                mapping.setHasReverseMappingType(InventoryMappingData.ReverseMappingType.Different);
                mapping.setReverseRecoveryObject(new MoRefData(reverseRecoveryObject));
                // Register this MoRef as unnamed so we won't make server calls in each ViewData
                unnamedMoRefs.add(reverseRecoveryObject);
            }
        } else {
            mapping.setHasReverseMappingType(InventoryMappingData.ReverseMappingType.No);
        }
    }

}
