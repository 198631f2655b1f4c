/*
 * Supplies the SRM-config variant of the storage-profile converter: it hands the
 * property-collector result and both profile lists to the shared base and creates the empty
 * IeSrmConfigSpProtectionGroup for it to fill.
 */
package com.vmware.srm.client.impex.configurables.groups;

import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.vim.binding.pbm.profile.Profile;

public class SrmConfigSpProtectionGroupConverter
        extends SpProtectionGroupConverter<IeSrmConfigSpProtectionGroup> {

	public SrmConfigSpProtectionGroupConverter(PcResult pcResult, Profile[] localProfiles,
	        Profile[] remoteProfiles) {
		super(pcResult, localProfiles, remoteProfiles);
	}

	@Override
	protected IeSrmConfigSpProtectionGroup getIeSpProtectionGroup() {
		return new IeSrmConfigSpProtectionGroup();
	}
}
