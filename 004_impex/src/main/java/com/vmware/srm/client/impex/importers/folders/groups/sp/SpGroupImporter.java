package com.vmware.srm.client.impex.importers.folders.groups.sp;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.impex.configurables.groups.IeSpProtectionGroup;
import com.vmware.srm.client.impex.configurables.groups.SpPgSettingsConverter;
import com.vmware.srm.client.impex.importers.folders.groups.GroupImporter;
import com.vmware.srm.client.impex.tool.ImpexImportSrmContext;
import com.vmware.srm.client.impex.utils.GroupUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.vim.binding.dr.replication.StorageProfileProtectionGroup;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpGroupImporter extends GroupImporter {
	private static final Logger LOGGER = LoggerFactory.getLogger(SpGroupImporter.class);
	private final Profile[] _localProfiles;
	private final Profile[] _remoteProfiles;

	public SpGroupImporter(Profile[] localProfiles, Profile[] remoteProfiles) {
		_localProfiles = localProfiles;
		_remoteProfiles = remoteProfiles;
	}

	/**
	 * Starts creation of new Protection Group
	 * @param ieSpPg Import-Export Storage Profile Protection Group
	 * @param parent Parent folder for the Protection Group
	 * @return Promise with the Protection Group reference once the task completes
	 */
	public Promise<ManagedObjectReference> createSpProtectionGroup(IeSpProtectionGroup ieSpPg,
	        ManagedObjectReference parent) {

		// Null input rejects the promise instead of throwing, so every failure reaches the caller
		// through the promise.
		if (ieSpPg == null || parent == null) {
			return Promises.reject(new IllegalArgumentException());
		}

		LOGGER.info("Starting ProtectionGroup '{}' creating.", ieSpPg.getName());

		// Both sites' provider lists are requested before the protected side is checked, and the
		// combined step waits for both.
		return GroupUtil.getProviders(true).thenCombineCompose(GroupUtil.getProviders(false), (localProviders, remoteProviders) -> {
			boolean local = ieSpPg.isProtectedSiteLocal();
			// Settings use the protected site's providers and profiles, so profile ids match that
			// site.
			StorageProfileProtectionGroup.Settings settings =
			        local ? SpPgSettingsConverter.toVmodl(ieSpPg, localProviders, _localProfiles)
			                : SpPgSettingsConverter.toVmodl(ieSpPg, remoteProviders, _remoteProfiles);
			if (local) {
				return createSpPg(true, settings, parent);
			} else {
				// For a remote protected site, the group is created under the peer of the given
				// parent folder rather than under parent itself.
				return getPeerFolderPromise(parent).thenCompose(peerFolder -> createSpPg(false, settings, peerFolder));
			}
		});
	}

	/**
	 * Creates new SP Protection Group
	 * @param local Whether the group is created on the local site
	 * @param settings Settings for the Protection Group
	 * @param location The folder ref where the Protection Group will be placed
	 * @return Promise with the Protection Group reference once the task completes
	 */
	private Promise<ManagedObjectReference> createSpPg(boolean local,
	        StorageProfileProtectionGroup.Settings settings, ManagedObjectReference location) {
		// Local creation passes the local pair's server ref. Remote creation passes the remote
		// pair's server ref.
		ManagedObjectReference remoteSite = local
		        ? ImpexImportSrmContext.get().getServersDataWrapper().getLocalPair().pairServerVmomiRef()
		        : ImpexImportSrmContext.get().getServersDataWrapper().getRemotePair().pairServerVmomiRef();
		FuturePromise<ManagedObjectReference> taskPromise = new FuturePromise<>();
		GroupUtil.getReplicationManager(local).createStorageProfileProtectionGroup(location, settings,
		        remoteSite, taskPromise);
		// The returned promise completes with the result of monitoring the task, not with the task
		// reference itself.
		return taskPromise.thenCompose(taskMoRef -> ImpexImportSrmContext.get().monitor(taskMoRef));
	}
}
