/*
 * Creates VM protection groups from imported configuration and later protects their VMs. The
 * public createVmProtectionGroup picks the side: a locally protected group uses the local
 * providers and the given parent, and otherwise the peer folder and the remote providers are
 * fetched first. It then chooses the provider by replication type and converts the settings with
 * VmPgSettingsConverter. Finally it asks that side's ReplicationManager to create the group and
 * waits on the returned task through the import context's monitor. protectVms hands off to a
 * VmGroupProtector that shares this importer's inventory and recovery settings converter.
 */
package com.vmware.srm.client.impex.importers.folders.groups.vm;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.impex.configurables.groups.IeSrmConfigVmProtectionGroup;
import com.vmware.srm.client.impex.configurables.groups.IeVmProtectionGroup;
import com.vmware.srm.client.impex.configurables.groups.VmPgSettingsConverter;
import com.vmware.srm.client.impex.importers.folders.groups.GroupImporter;
import com.vmware.srm.client.impex.importers.inventory.InventoryExtractor;
import com.vmware.srm.client.impex.tool.ImpexImportSrmContext;
import com.vmware.srm.client.impex.utils.GroupUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.vim.binding.dr.replication.ReplicationManager;
import com.vmware.vim.binding.dr.replication.VmProtectionGroup;
import com.vmware.vim.binding.dr.vvolProvider.DomainInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Specialized group importer creating the vm protection group.
 */
public class VmGroupImporter extends GroupImporter {

    private static final Logger LOGGER = LoggerFactory.getLogger(VmGroupImporter.class);

    /**
     * Shared with the VM protector and the settings conversion, so both resolve identifiers
     * against the same lookup.
     */
    private final InventoryExtractor.InventoryLookup _inventory;
    private final VmGroupProtector _vmProtector;

    /**
     * Domain infos for each side, passed to the settings conversion only when the chosen provider
     * is the vvol one.
     */
    private final DomainInfo[] _localDomainInfos;
    private final DomainInfo[] _remoteDomainInfos;

    public VmGroupImporter(InventoryExtractor.InventoryLookup inventory,
                           RecoveryLocationSettingsConverter rlsConverter,
                           DomainInfo[] localDomainInfos,
                           DomainInfo[] remoteDomainInfos) {
        _inventory = inventory;
        _vmProtector = new VmGroupProtector(_inventory, rlsConverter);
        _localDomainInfos = localDomainInfos;
        _remoteDomainInfos = remoteDomainInfos;
    }

    /**
     * Null arguments give a rejected promise rather than a thrown exception. arrayPairKeyToMoRef
     * is passed unchanged to the settings conversion.
     */
    public Promise<ManagedObjectReference> createVmProtectionGroup(IeSrmConfigVmProtectionGroup ieVmPg,
                                                                   ManagedObjectReference parent,
                                                                   Map<String, ManagedObjectReference> arrayPairKeyToMoRef) {

        if (ieVmPg == null || parent == null) {
            return Promises.reject(new IllegalArgumentException("VM protection group or parent."));
        }

        LOGGER.info("Starting ProtectionGroup '{}' creation.", ieVmPg.getName());
        if (ieVmPg.isProtectedSiteLocal()) {
            // When the local side is protected, the group is created under the given parent with
            // the local providers.
            return GroupUtil.getProviders(true).thenCompose(localProviders -> createVmProtectionGroup(ieVmPg,
                    localProviders, parent, true, arrayPairKeyToMoRef));
        } else {
            // Otherwise the parent is turned into a peer folder and combined with the remote
            // providers, and the group is created with local set to false.
            return getPeerFolderPromise(parent)
                    .thenCombineCompose(GroupUtil.getProviders(false),
                            (peerFolder, remoteProviders) -> createVmProtectionGroup(ieVmPg,
                                    remoteProviders, peerFolder, false, arrayPairKeyToMoRef));
        }
    }

    public Promise<Void> protectVms(IeSrmConfigVmProtectionGroup ieVmPg, ManagedObjectReference protectionGroup) {
        // Logging is attached on both outcomes while the promise is returned, so callers still
        // receive any failure.
        return _vmProtector.protectVms(ieVmPg, protectionGroup)
                .onSuccess(done ->
                        LOGGER.info("Protected VMs for ProtectionGroup '{}' successfully.", ieVmPg.getName()))
                .onError(error ->
                        LOGGER.warn("Failed to protect VMs for ProtectionGroup '{}'.", ieVmPg.getName(), error));
    }


    private Promise<ManagedObjectReference> createVmProtectionGroup(IeSrmConfigVmProtectionGroup ieVmPg,
                                                                      ManagedObjectReference[] providers,
                                                                      ManagedObjectReference parent,
                                                                      boolean local,
                                                                      Map<String, ManagedObjectReference> arrayPairKeyToMoRef) {
        IeVmProtectionGroup.IeProviderType type = ieVmPg.getProviderType();
        if (type == null) {
            // Without a provider type no provider can be chosen, so the promise is rejected.
            return Promises.reject(new IllegalArgumentException("Provider type."));
        }

        ManagedObjectReference provider;
        // Maps the replication type to a provider type name looked up among the given providers.
        // For example, Abr selects the DrReplicationStorageProvider entry.
        switch (type) {
        case Hbr:
            provider = GroupUtil.getProvider(providers, "DrReplicationHbrProvider");
            break;
        case Abr:
            provider = GroupUtil.getProvider(providers, "DrReplicationStorageProvider");
            break;
        case Vvol:
            provider = GroupUtil.getProvider(providers, "DrReplicationVvolProvider");
            break;
        default:
            return Promises
                    .reject(new RuntimeException("Unable to retrieve provider for provider type: '" + type + "'."));
        }

        DomainInfo[] domainInfos = null;
        // Domain infos are chosen only for a vvol provider. Vvol with local false gives
        // _remoteDomainInfos, while Hbr or Abr passes null.
        if ("DrReplicationVvolProvider".equals(provider.getType())) {
            domainInfos = local ? _localDomainInfos : _remoteDomainInfos;
        }

        VmProtectionGroup.Settings vmProtectionGroupSettings =
                VmPgSettingsConverter.toVmodl(ieVmPg, _inventory, arrayPairKeyToMoRef, domainInfos);
        return createVmProtectionGroup(parent, vmProtectionGroupSettings, provider, local);
    }

    private Promise<ManagedObjectReference> createVmProtectionGroup(ManagedObjectReference parent,
                                                                      VmProtectionGroup.Settings settings,
                                                                      ManagedObjectReference provider,
                                                                      boolean local) {
        // The manager and the pair server reference below come from the same side as the providers
        // and parent.
        ReplicationManager replicationManager = GroupUtil.getReplicationManager(local);

        ManagedObjectReference remoteSite = local ?
                ImpexImportSrmContext.get().getServersDataWrapper().getLocalPair().pairServerVmomiRef() :
                ImpexImportSrmContext.get().getServersDataWrapper().getRemotePair().pairServerVmomiRef();

        // The FuturePromise receives the task reference from the asynchronous create call. The
        // task is then monitored, and the returned promise completes only when monitoring
        // finishes, not when the task is merely submitted.
        FuturePromise<ManagedObjectReference> taskPromise = new FuturePromise<>();
        replicationManager.createVmProtectionGroup(parent, settings, provider, remoteSite, taskPromise);

        return taskPromise.thenCompose(
                taskMoRef -> ImpexImportSrmContext.get().monitor(taskMoRef));
    }
}
