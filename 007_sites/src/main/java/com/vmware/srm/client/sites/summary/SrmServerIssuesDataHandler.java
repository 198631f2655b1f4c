/*
 * Builds the site issues shown for one SRM server. The boolean input chooses the local server guid
 * or the paired server guid, and that guid becomes a DrServiceInstance reference. Two promises
 * then run side by side. getIssues reads the site name and the local and remote connection errors
 * in a single property-collector query and turns them into IssueInfo arrays. The certificate
 * branch fetches certificate issues, and for a remote server it does so only after a login check.
 * handle joins the two with thenCombine, and getAllIssues and getServerType turn each
 * ConnectionErrorInfo into a localized warning.
 */
package com.vmware.srm.client.sites.summary;

import com.vmware.dr.client.shared.issues.data.IssueInfo;
import com.vmware.dr.client.shared.issues.data.IssueStatus;
import com.vmware.dr.client.shared.issues.data.SiteIssuesData;
import com.vmware.dr.client.shared.issues.utils.IssuesUtils;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.authentication.AuthenticationUtils;
import com.vmware.srm.client.infrastructure.commonData.BooleanDrData;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.sites.SiteL10N;
import com.vmware.srm.client.topology.client.view.availability.ExtensionServersView;
import com.vmware.srm.client.topology.client.view.availability.PairSetup;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmPairSetup;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.impl.lspp.Types;
import com.vmware.srm.client.topology.impl.vmomi.ClientUtils;
import com.vmware.vim.binding.dr.site.ConnectionErrorInfo;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.constants.dr.SERVICE_INSTANCE;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;

/**
 * The request body must be a BooleanDrData, because handle casts the input to that type without
 * checking it.
 */
@DrInputType(BooleanDrData.class)
public class SrmServerIssuesDataHandler implements SrmRequestHandler {

    @Override
    public Promise<SiteIssuesData> handle(DrData input, SrmRequestContext context) {
        // True selects the context's own extension server and false selects the paired server. A
        // non-BooleanDrData input fails this cast with a ClassCastException.
        boolean isLocal = ((BooleanDrData) input).getValue();

        // The server guid placed in this reference is used twice: to look up the SrmServer and to
        // pick this server's error out of the property-collector result. Both steps therefore
        // depend on the guid chosen here.
        MoRefData moref = new MoRefData(ClientUtils.createMoRef("DrServiceInstance",
                "DrServiceInstance",
                isLocal ? ((SrmServer) context.extServer()).guid() : ((SrmPairSetup) context.pairSetup()).pairServerGuid()));

        Promise<SrmServer> srmServerPromise = ((SrmServersView) context.view()).getSrmBy(moref.getServerGuid());
        // Certificate issues are fetched independently of the site issues. thenCombine waits for
        // both, so this branch must always resolve.
        Promise<DrDataList<IssueInfo>> srmCertificateIssuesPromise = srmServerPromise.thenCompose(srmServer -> {
            if (srmServer.isLocal()) {
                return getSrmCertificateIssues(srmServer);
            } else {
                // For a remote server, the certificate query runs only when the user is
                // authenticated against the paired VC. Otherwise an empty list is returned, so the
                // combined result still completes without certificate issues.
                return AuthenticationUtils
                        .checkLoginRequired(context, ((SrmPairSetup) context.pairSetup()).pairVcGuid())
                        .thenCompose(siteAuthenticatedData -> {
                            if (siteAuthenticatedData.isAuthenticated()) {
                                return getSrmCertificateIssues(srmServer);
                            }
                            return Promises.resolve(DrDataList.<IssueInfo> empty());
                        });
            }
        });

        // combine site and certificate issues together
        return getIssues(moref, (SrmServersView) context.view()).thenCombine(srmCertificateIssuesPromise,
                (srmIssuesData, srmCertIssues) -> {
            // An empty certificate list becomes an empty array, not null, so the result always
            // carries a certificate array.
            srmIssuesData.setSrmCertificateIssues(srmCertIssues.toArray(new IssueInfo[0]));
            return srmIssuesData;
        });
    }

    /**
     * The traversal goes from the service instance to its site manager and then to each entry of
     * remoteSiteList. One retrieval therefore returns all three object kinds, and the three
     * property specs request the site name, localConnectionErrors and connectionErrors from them.
     */
    private Promise<SiteIssuesData> getIssues(ManagedObjectReference moref, SrmServersView view) {
        ObjectSpecBuilder builder = new ObjectSpecBuilder(moref);
        builder.traverseTo(SERVICE_INSTANCE.CONTENT_.SITE_MANAGER).traverseTo("remoteSiteList");

        PropertyCollector.FilterSpec spec = PCUtil.createFilterSpec(builder.build(),
                new PropertyCollector.PropertySpec[] {
                        PCUtil.createPropertySpec("DrServiceInstance",
                                new String[] { SERVICE_INSTANCE.CONTENT_.SITE_NAME }),
                        PCUtil.createPropertySpec("DrSiteSiteManager",
                                new String[] { "localConnectionErrors" }),
                        PCUtil.createPropertySpec("DrSiteRemoteSite",
                                new String[] { "connectionErrors" }) });

        // materialize turns a failed retrieval into a result object. Because of this, the error is
        // reported below as an issue and does not fail the whole promise.
        return PCUtil.<SrmServer> retrieveProperties(view, new PropertyCollector.FilterSpec[] { spec })
                .materialize()
                .thenApply(issuesResult -> {
                    SiteIssuesData data = new SiteIssuesData();
                    // When the query as a whole failed, the site name is unknown. A single warning
                    // with an empty name and the error's message is reported as a client
                    // connection error.
                    if (!issuesResult.isSuccessful()) {
                        // Verifying Site Pairing is failed - SRM client can not communicate to SRM server
                        IssueInfo issue = new IssueInfo(moref, "", issuesResult.getError().getMessage(), null,
                                IssueStatus.warning, null,
                                SiteL10N.localize("siteIssue.type.site"));
                        data.setClientConnectionErrors(new IssueInfo[] { issue });
                        return data;
                    }

                    PcResult issuesPcResult = issuesResult.getResult();
                    // A retrieval can succeed overall and still carry an error for this server
                    // guid. That case is handled like a total failure.
                    Exception pcResultError = issuesPcResult.getErrorForGuid(moref.getServerGuid());
                    if (pcResultError != null) {
                        // Verifying Site Pairing is failed - SRM client can not communicate to SRM server
                        if (pcResultError instanceof ExtensionServersView.ServerByPairSetupException) {
                            ExtensionServersView.ServerByPairSetupException sbpsExc =
                                    (ExtensionServersView.ServerByPairSetupException) pcResultError;
                            // A NotAuthenticated cause from any pair setup is thrown inside
                            // thenApply, which makes the returned promise fail. Every other cause
                            // falls through to an ordinary warning.
                            for (PairSetup<?> ps : sbpsExc.getPairSetups()) {
                                // propagate authentication failures instead of reporting them as issues
                                if (sbpsExc.getCause(ps) instanceof NotAuthenticated) {
                                    throw (NotAuthenticated) sbpsExc.getCause(ps);
                                }
                            }

                        }
                        IssueInfo issue = new IssueInfo(moref, "", pcResultError.getMessage(), null,
                                IssueStatus.warning, null,
                                SiteL10N.localize("siteIssue.type.site"));
                        data.setClientConnectionErrors(new IssueInfo[] { issue });
                        return data;
                    }

                    String name = null;
                    ConnectionErrorInfo[] localInfos = null;
                    ManagedObjectReference rsRef = null;
                    ConnectionErrorInfo[] remoteInfos = null;

                    // Each returned object is sorted by its type. If several remote sites come
                    // back, the last one's reference and errors overwrite the earlier ones, and
                    // name stays null if no service instance is present.
                    for (ManagedObjectReference ref : issuesPcResult.getMoRefs()) {
                        if ("DrServiceInstance".equals(ref.getType())) {
                            name = issuesPcResult.getProperty(ref, SERVICE_INSTANCE.CONTENT_.SITE_NAME);
                        } else if ("DrSiteSiteManager".equals(ref.getType())) {
                            localInfos = issuesPcResult.getProperty(ref, "localConnectionErrors");
                        } else if ("DrSiteRemoteSite".equals(ref.getType())) {
                            rsRef = ref;
                            remoteInfos = issuesPcResult.getProperty(ref, "connectionErrors");
                        }
                    }

                    List<IssueInfo> remoteSiteIssues = new ArrayList<>();
                    // If rsRef is null, but the issuesResult is successful, then sites are not paired
                    if (rsRef == null) {
                        remoteSiteIssues.add(new IssueInfo(moref, name,
                                SiteL10N.localize("siteIssue.notPaired"),
                                null,
                                IssueStatus.warning,
                                null,
                                SiteL10N.localize("siteIssue.type.site")));
                    }
                    // remoteInfos is null when no remote site was returned, and getAllIssues then
                    // adds nothing. For example, an unpaired site yields just the not-paired
                    // warning.
                    remoteSiteIssues.addAll(getAllIssues(remoteInfos, moref, name));

                    List<IssueInfo> localSiteIssues = new ArrayList<>();
                    localSiteIssues.addAll(getAllIssues(localInfos, moref, name));

                    // The setters are called only for non-empty lists, so a healthy site leaves
                    // both error fields as SiteIssuesData initialized them.
                    if (!localSiteIssues.isEmpty()) {
                        data.setClientConnectionErrors(localSiteIssues.toArray(new IssueInfo[localSiteIssues.size()]));
                    }

                    if (!remoteSiteIssues.isEmpty()) {
                        data.setSrmServerConnectionErrors(
                                remoteSiteIssues.toArray(new IssueInfo[remoteSiteIssues.size()]));
                    }

                    return data;
                });
    }

    /**
     * Entries whose error is null are dropped. For example, three infos with one null error
     * produce two warnings. Each warning's text combines the localized server type, the service
     * URL and the error's message, and its time is the info's date in milliseconds.
     */
    private List<IssueInfo> getAllIssues(ConnectionErrorInfo[] infos, ManagedObjectReference siRef, String siteName) {
        if (ArrayUtils.isEmpty(infos)) {
            return Collections.emptyList();
        }
        return Arrays.stream(infos).filter(info -> info.getError() != null).map(info -> {
            ServiceRegistration.ServiceType type = new ServiceRegistration.ServiceType(info.getServiceProduct(),
                    info.getServiceType());
            String desc = SiteL10N.localize("siteIssue.connectErr", getServerType(type), info.getServiceUrl(),
                    info.getError().getLocalizedMessage());
            return new IssueInfo(siRef, siteName, desc,
                    info.getDate().getTime(), IssueStatus.warning, null,
                    SiteL10N.localize("siteIssue.type.site"));
        }).collect(Collectors.toList());
    }

    /**
     * A null or empty result becomes an empty DrDataList. Any other result is copied into a new
     * DrDataList, so callers always get a non-null list.
     */
    private Promise<DrDataList<IssueInfo>> getSrmCertificateIssues(SrmServer srmServer) {
        return IssuesUtils.getCertificateIssues(srmServer).thenApply(srmIssues -> {
            if (CollectionUtils.isEmpty(srmIssues)) {
                return DrDataList.empty();
            }

            // The three-argument collect uses DrDataList::new as the container, add for each
            // element and addAll to merge partial containers.
            return srmIssues.stream().collect(DrDataList::new, ArrayList::add, ArrayList::addAll);
        });
    }

    /**
     * The service type is checked against eight known types in a fixed order, and the first match
     * picks the label. Anything unmatched yields the localized unknown label instead of null.
     */
    private String getServerType(ServiceRegistration.ServiceType type) {
        if (Types.areEqual(Types.SSO, type)) {
            return SiteL10N.localize("service.type.sso");
        } else if (Types.areEqual(Types.VC, type)) {
            return SiteL10N.localize("service.type.vc");
        } else if (Types.areEqual(Types.IS, type)) {
            return SiteL10N.localize("service.type.is");
        } else if (Types.areEqual(Types.SRM, type)) {
            return SiteL10N.localize("service.type.srm");
        } else if (Types.areEqual(Types.HMS, type)) {
            return SiteL10N.localize("service.type.hms");
        } else if (Types.areEqual(Types.AUTHZ, type)) {
            return SiteL10N.localize("service.type.authz");
        } else if (Types.areEqual(Types.LKP, type)) {
            return SiteL10N.localize("service.type.lkp");
        } else if (Types.areEqual(Types.LICENSE, type)) {
            return SiteL10N.localize("service.type.license");
        } else {
            return SiteL10N.localize("service.type.unknown");
        }
    }
}
