/*
 * Supplies the Gnr-specific data that the generic protection group folder exporter needs: the
 * protection groups under the inherited root folder, and converters for the two group kinds. Each
 * method reads the current server set from ImpexExportSrmContext, so calls must run while that
 * export context is set. The converters are built only after their inputs arrive: storage policy
 * profiles from both sites for the Sp converter, and domain infos from both sites plus a
 * guid-to-name map of Hms servers for the Vm converter. Remote lookups are started together and
 * joined, rather than chained one after another.
 */
package com.vmware.srm.client.sites.impex.exporter.gnr.exporters.groups;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.impex.configurables.groups.SpProtectionGroupConverter;
import com.vmware.srm.client.impex.configurables.groups.VmProtectionGroupConverter;
import com.vmware.srm.client.impex.exporters.groups.ProtectionGroupFolderExporter;
import com.vmware.srm.client.impex.tool.ImpexExportSrmContext;
import com.vmware.srm.client.impex.tool.SrmServersDataWrapper;
import com.vmware.srm.client.impex.utils.GroupUtil;
import com.vmware.srm.client.impex.utils.MappingUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.tuple.Tuple2;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.GnrGroupPropsProvider;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.GnrSpProtectionGroupConverter;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.GnrVmProtectionGroupConverter;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.IeGnrSpProtectionGroup;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.IeGnrVmProtectionGroup;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.srm.client.topology.client.view.availability.hms.HmsServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.vmomi.pbm.SpbmService;
import com.vmware.vim.binding.dr.vvolProvider.DomainInfo;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.HashMap;
import java.util.Map;

public class GnrProtectionGroupFoldersExporter extends ProtectionGroupFolderExporter<IeGnrVmProtectionGroup, IeGnrSpProtectionGroup> {

    protected Promise<PcResult> getProtectionGroups() {
        SrmServersDataWrapper serversData = ImpexExportSrmContext.getServersDataWrapper();
        // The local site's storage manager reference is passed along with the view so that
        // GroupUtil can read groups through it, starting from rootFolderMoRef.
        ManagedObjectReference storageManager = serversData.getLocalContent().storageManager;
        return GroupUtil.getProtectionGroups(serversData.getView(), rootFolderMoRef, storageManager, new GnrGroupPropsProvider());
    }

    /**
     * Both profile requests are started before either is awaited. thenCombine builds the converter
     * only when both arrays are available, and a failure of either request fails the returned
     * promise.
     */
    protected Promise<SpProtectionGroupConverter<IeGnrSpProtectionGroup>> getSppgExporter(PcResult pgPcResult) {
        SrmServersDataWrapper serversData = ImpexExportSrmContext.getServersDataWrapper();
        // Both pair servers are cast to SrmServer; a pair whose server is another type fails here
        // with a ClassCastException before any request is sent.
        SpbmService localSpbmService = ((SrmServer) serversData.getLocalPair().server()).vc().spbmService();
        SpbmService remoteSpbmService = ((SrmServer) serversData.getRemotePair().server()).vc().spbmService();

        Promise<Profile[]> localProfilesPromise = MappingUtil.getProfiles(localSpbmService);
        Promise<Profile[]> remoteProfilesPromise = MappingUtil.getProfiles(remoteSpbmService);
        return localProfilesPromise.thenCombine(remoteProfilesPromise, (localProfiles, remoteProfiles) ->
                new GnrSpProtectionGroupConverter(pgPcResult, localProfiles, remoteProfiles));
    }

    protected Promise<VmProtectionGroupConverter<IeGnrVmProtectionGroup>> getVmpgExporter(PcResult pgPcResult) {
        SrmServersDataWrapper serversData = ImpexExportSrmContext.getServersDataWrapper();

        // The true and false arguments select the local and remote site's domain infos
        // respectively, matching the variable names they are assigned to.
        Promise<DomainInfo[]> localDomainInfosPromise = GroupUtil.getDomainInfos(true);
        Promise<DomainInfo[]> remoteDomainInfosPromise = GroupUtil.getDomainInfos(false);
        Promise<Map<String, String>> hmsServerPromise = getHmsServers(serversData.getView());

        // Promises.all waits for all three requests. The accessor then reads each result by the
        // promise that produced it, so the order of arguments to all does not matter.
        return Promises.all(localDomainInfosPromise, remoteDomainInfosPromise, hmsServerPromise)
                .thenApply(resultAccessor -> {
                    DomainInfo[] localDomainInfos = resultAccessor.getResult(localDomainInfosPromise);
                    DomainInfo[] remoteDomainInfos = resultAccessor.getResult(remoteDomainInfosPromise);
                    Map<String, String> hmsServers = resultAccessor.getResult(hmsServerPromise);
                    return new GnrVmProtectionGroupConverter(pgPcResult, localDomainInfos, remoteDomainInfos, hmsServers);
                });
    }

    /**
     * Keeps only HmsServer entries from the view, resolves each server's name asynchronously, and
     * folds the guid and name pairs into one map. A new HashMap is seeded on each call, so results
     * from separate calls never mix.
     */
    private Promise<Map<String, String>> getHmsServers(ServersView view) {
        return view.getAllServers()
                .filter(HmsServer.class::isInstance)
                .map(HmsServer.class::cast)
                .flatMap(hmsServer -> hmsServer.getName()
                        .thenApply(name -> new Tuple2<>(hmsServer.guid(), name)))
                .reduce(new HashMap<>(), (map, tuple) -> {
                    // If two servers report the same guid, the later put overwrites the earlier
                    // name.
                    map.put(tuple.getFirst(), tuple.getSecond());
                    return map;
                });
    }

}
