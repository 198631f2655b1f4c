/*
 * Converts storage policy mappings between the server form, which refers to profiles by profile
 * id, and the import/export form, which carries profile names. Export maps the primary id to a
 * name among the local-site profiles and the secondary id to a name among the paired-site
 * profiles. Import reverses this by name, confirms each id appears in the matching profile array,
 * and then builds StorageProfile objects tagged with the local or paired vc guid. A mapping that
 * cannot be resolved on either side is logged and dropped, so the output can be shorter than the
 * input.
 */
package com.vmware.srm.client.impex.configurables.mappings;

import com.vmware.srm.client.impex.configurables.ConfigurableConverter;
import com.vmware.srm.client.impex.utils.GroupUtil;
import com.vmware.srm.client.impex.utils.Lookup;
import com.vmware.vim.binding.dr.InventoryMapperBase;
import com.vmware.vim.binding.pbm.profile.Profile;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorageProfileMappingsConverter implements ConfigurableConverter {

   /**
    * A named Lookup over a profile-name-to-id map; all lookup behaviour comes from the Lookup base
    * class.
    */
   private static class ProfilesLookup extends Lookup<String, String> {
      ProfilesLookup(Map<String, String> nameToId) {
         super(nameToId);
      }
   }

   private static final Logger LOGGER = LoggerFactory.getLogger(StorageProfileMappingsConverter.class);

   /**
    * Convert storage profile mapping from PC to IE.
    * @param storageProfileMappings Storage profile mapping from PC.
    * @return Storage profile mappings for IE.
    */
   public static IeStorageProfileMapping[] fromVmodl(
         InventoryMapperBase.StorageProfileMapping[] storageProfileMappings,
         Profile[] pairedSiteProfiles,
         Profile[] localSiteProfiles) {

      if (ArrayUtils.isEmpty(storageProfileMappings)) {
         return new IeStorageProfileMapping[0];
      }

      // The primary side is resolved against the local profiles and the secondary side against the
      // paired-site profiles. Swapping these maps would look up each id on the wrong site.
      Map<String, String> pairedProfileIdToName = GroupUtil.buildProfileIdToName(pairedSiteProfiles);
      Map<String, String> localProfileIdToName = GroupUtil.buildProfileIdToName(localSiteProfiles);

      return Arrays.stream(storageProfileMappings)
            .map(mapping -> {
               String primaryName = getProfileName(mapping.primaryObject.profileId, localProfileIdToName, true);
               String secondaryName = getProfileName(mapping.secondaryObject.profileId, pairedProfileIdToName, false);

               // If either name is unknown, the whole pair is dropped rather than exported with
               // one side missing.
               if (Objects.isNull(primaryName) || Objects.isNull(secondaryName)) {
                  return null;
               }

               return new IeStorageProfileMapping(primaryName, secondaryName);
            })
            .filter(Objects::nonNull)
            .toArray(IeStorageProfileMapping[]::new);
   }

   /**
    * Uses containsKey so that an unknown id gets a warning and returns null. The primary flag only
    * picks the word "primary" or "secondary" for the log message.
    */
   private static String getProfileName(String profileId, Map<String, String> profileIdToName, boolean primary) {
      if (!profileIdToName.containsKey(profileId)) {
         LOGGER.warn("Could not find name of {} profile id: '{}'.", primary ? "primary" : "secondary", profileId);
         return null;
      }

      return profileIdToName.get(profileId);
   }

   /**
    * Convert storage profile mapping from IE to PC.
    * @param ieMappings               An array of storage profile mapping.
    * @param localVcGuid                 the local site UUID.
    * @param pairedVcGuid                the paired site UUID.
    * @param localProfiles        All storage profiles on the local site.
    * @param pairedSiteProfiles    All storage profiles on the paired site.
    * @return An array of storage policy mappings.
    */
   public static InventoryMapperBase.StorageProfileMapping[] toVmodl(
         IeStorageProfileMapping[] ieMappings, String localVcGuid, String pairedVcGuid, Profile[] localProfiles,
         Profile[] pairedSiteProfiles) {

      if (ArrayUtils.isEmpty(ieMappings)) {
         return new InventoryMapperBase.StorageProfileMapping[0];
      }

      // Null entries in the input array are filtered out before conversion. Both name lookups are
      // built inside the map step, once for each mapping.
      return Arrays.stream(ieMappings)
            .filter(Objects::nonNull)
            .map(ieMapping -> toStorageProfileMapping(
                  ieMapping,
                  localVcGuid,
                  pairedVcGuid,
                  buildProfilesWrapper(localProfiles),
                  buildProfilesWrapper(pairedSiteProfiles),
                  localProfiles,
                  pairedSiteProfiles)
                  )
            .filter(Objects::nonNull)
            .toArray(InventoryMapperBase.StorageProfileMapping[]::new);
   }

   private static ProfilesLookup buildProfilesWrapper(Profile[] profiles) {
      // Collectors.toMap throws IllegalStateException if two profiles in one array share a name.
      // Arrays.stream throws NullPointerException if the array itself is null.
      Map<String, String> nameToUid = Arrays
            .stream(profiles)
            .collect(Collectors.toMap(profile -> profile.name, profile -> profile.profileId.uniqueId));
      return new ProfilesLookup(nameToUid);
   }

   private static InventoryMapperBase.StorageProfileMapping toStorageProfileMapping(
         IeStorageProfileMapping ieMapping,
         String localVcGuid,
         String pairedVcGuid,
         ProfilesLookup localLookup,
         ProfilesLookup pairedSiteLookup,
         Profile[] localProfiles,
         Profile[] pairedSiteProfiles) {

      // A mapping with a null name on either side cannot be matched, so it is rejected before any
      // lookup.
      String primaryName = ieMapping.getPrimary();
      if (primaryName == null) {
         LOGGER.warn("Invalid local storage policy.");
         return null;
      }

      String secondaryName = ieMapping.getSecondary();
      if (secondaryName == null) {
         LOGGER.warn("Invalid remote storage policy.");
         return null;
      }

      // Translates the exported name back into a profile id for that site. For example, the name
      // "Gold" becomes the uniqueId of the local profile named "Gold".
      String primaryId = localLookup.get(primaryName);
      if (primaryId == null) {
         LOGGER.warn("Local storage policy {} not found.", primaryName);
         return null;
      }
      String secondaryId = pairedSiteLookup.get(secondaryName);
      if (secondaryId == null) {
         LOGGER.warn("Remote storage policy {} not found.", secondaryName);
         return null;
      }

      // Confirms the resolved id is the uniqueId of some profile in the array. A null or empty
      // profile array counts as not present.
      boolean primaryIsPresent =
            ArrayUtils.isNotEmpty(localProfiles) && Arrays.stream(localProfiles)
                  .anyMatch(profile -> primaryId.equals(profile.profileId.uniqueId));
      if (!primaryIsPresent) {
         LOGGER.warn("Local storage policy with name '{}' and id '{}' not present.", primaryName, primaryId);
         return null;
      }
      boolean secondaryIsPresent =
            ArrayUtils.isNotEmpty(pairedSiteProfiles) && Arrays.stream(pairedSiteProfiles)
                  .anyMatch(profile -> secondaryId.equals(profile.profileId.uniqueId));
      if (!secondaryIsPresent) {
         LOGGER.warn("Remote storage policy with name '{}' and id '{}' not present.", secondaryName, secondaryId);
         return null;
      }

      // Each id is paired with its own site's vc guid: the primary id with the local guid and the
      // secondary id with the paired guid.
      InventoryMapperBase.StorageProfile primaryProfile = new InventoryMapperBase.StorageProfile(primaryId, localVcGuid);
      InventoryMapperBase.StorageProfile secondaryProfile = new InventoryMapperBase.StorageProfile(secondaryId, pairedVcGuid);

      LOGGER.info("Adding storage profile mapping with names {} {}.", primaryName, secondaryName);
      return new InventoryMapperBase.StorageProfileMapping(primaryProfile, secondaryProfile, null);
   }
}
