/*
 * Turns a storage-profile protection group reference into its import-export form. A subclass
 * supplies the empty object, and the parent converter fills in the basic settings. The profile ids
 * read from the property-collector result are then mapped to names. The two id-to-name maps are
 * built once in the constructor, one for local and one for remote profiles, and the group's
 * protected-site flag picks which one to use.
 */
package com.vmware.srm.client.impex.configurables.groups;

import com.vmware.srm.client.impex.utils.GroupUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.constants.dr.replication.STORAGE_PROFILE_PROTECTION_GROUP;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

public abstract class SpProtectionGroupConverter<T extends IeSpProtectionGroup> extends ProtectionGroupConverter {
	private final Map<String, String> _localProfileIdToName;
	private final Map<String, String> _remoteProfileIdToName;

	public SpProtectionGroupConverter(PcResult pcResult, Profile[] localProfiles, Profile[] remoteProfiles) {
		super(pcResult);
		_localProfileIdToName = GroupUtil.buildProfileIdToName(localProfiles);
		_remoteProfileIdToName = GroupUtil.buildProfileIdToName(remoteProfiles);
	}

	/**
	 * Creates Import-Export Storage Profile Protection Group from the VMOMI object
	 * @param protectionGroup VMOMI SP-based protection Group
	 * @return Import-Export Protection Group based on the VMOMI object
	 */
	@Override
	public T fromVmodl(ManagedObjectReference protectionGroup) {
		T ieProtectionGroup = getIeSpProtectionGroup();
		setBasicSettings(protectionGroup, ieProtectionGroup);
		// Reads isProtectedSiteLocal from the group that the previous step filled in, so this call
		// must come after setBasicSettings.
		setProfileSettings(protectionGroup, ieProtectionGroup);

		return ieProtectionGroup;
	}

	protected abstract T getIeSpProtectionGroup();

	private void setProfileSettings(ManagedObjectReference protectionGroup, T ieProtectionGroup) {
		// The cast expects a ProfileId array, and any other non-null value throws
		// ClassCastException.
		ProfileId[] profileIds = (ProfileId[]) _pcResult.getProperty(protectionGroup,
		        STORAGE_PROFILE_PROTECTION_GROUP.SETTINGS_.STORAGE_PROFILE);

		ieProtectionGroup.setProfiles(ieProtectionGroup.isProtectedSiteLocal() ? profileIdsFromVmodl(profileIds, _localProfileIdToName)
		        : profileIdsFromVmodl(profileIds, _remoteProfileIdToName));
	}

	private String[] profileIdsFromVmodl(ProfileId[] profileIds, Map<String, String> profileIdToName) {
		// When the property is missing, profiles stay null instead of becoming an empty array.
		if (Objects.isNull(profileIds)) {
			return null;
		}

		// Null entries and null unique ids are dropped, but an id absent from the map still gives
		// a null name. For example, ids {a, null, b} with only a mapped give {nameOfA, null}.
		return Arrays.stream(profileIds).filter(Objects::nonNull).map(ProfileId::getUniqueId)
		        .filter(Objects::nonNull).map(profileIdToName::get).toArray(String[]::new);
	}
}
