package com.vmware.srm.client.impex.configurables.groups;

import com.vmware.srm.client.impex.utils.GroupUtil;
import com.vmware.srm.client.impex.utils.MappingUtil;
import com.vmware.vim.binding.dr.replication.StorageProfileProtectionGroup;
import com.vmware.vim.binding.dr.spAbrProvider.GroupSettings;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.lang.ArrayUtils;

/**
 * Builds creation settings for a storage-profile protection group from the IE object.
 */
public class SpPgSettingsConverter extends PgSettingsConverter {
	/**
	 * Creates Protection Group Settings for SP Protection Group based on the IE Object and creation context (providers)
	 * @param ieSpPg Import-Export Storage Profile Protection Group
	 * @param providers Replication Providers Array
	 * @param profiles Profiles Array
	 * @return Settings to create Storage Profile Protection Group
	 */
	public static StorageProfileProtectionGroup.Settings toVmodl(IeSpProtectionGroup ieSpPg,
	        ManagedObjectReference[] providers, Profile[] profiles) {
		StorageProfileProtectionGroup.Settings settings = new StorageProfileProtectionGroup.Settings();
		setBasicSettings(settings, ieSpPg);

		String[] profileNames = ieSpPg.getProfiles();
		settings.setStorageProfile(getProfileIds(profiles, profileNames));

		// The provider map always holds exactly one entry: the provider named
		// "DrReplicationStorageProfileAbrProvider", with default GroupSettings.
		ManagedObjectReference spAbrProvider =
		        GroupUtil.getProvider(providers, "DrReplicationStorageProfileAbrProvider");
		StorageProfileProtectionGroup.ReplicationProviderGroupSettingsEntry entry =
		        new StorageProfileProtectionGroup.ReplicationProviderGroupSettingsEntry();
		entry.setKey(spAbrProvider);
		entry.setValue(new GroupSettings());
		settings.setProviderSettingsMap(
		        new StorageProfileProtectionGroup.ReplicationProviderGroupSettingsEntry[] { entry });
		return settings;
	}

	/**
	 * Converts the profiles to ProfileIds
	 * @param profiles Available profiles
	 * @param profileNames List of profiles from IE Storage Profile Protection Group
	 * @return List of ProfileIds, or null if none match
	 */
	private static ProfileId[] getProfileIds(Profile[] profiles, String[] profileNames) {
		// A null profile list or null name list yields null settings profiles, not an empty array.
		if (profiles == null || profileNames == null) {
			return null;
		}
		// Names with no matching profile are dropped without error. For example, three names with
		// one unknown give two ids.
		ProfileId[] profileIds =
		        Arrays.stream(profileNames).map(profile -> MappingUtil.getProfileId(profiles, profile))
		                .filter(Objects::nonNull).map(ProfileId::new).toArray(ProfileId[]::new);

		// An empty result is returned as null, the same as missing input.
		return ArrayUtils.isEmpty(profileIds) ? null : profileIds;
	}
}
