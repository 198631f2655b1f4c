/*
 * Resolves the one folder that roots the recovery-plan grid for an SRM server. getRelatedObjects
 * first fetches the server's service content, which supplies both the site UUID and the recovery
 * manager reference. getPlanRootFolderFromSite then builds a single property-collector request.
 * That request covers the recovery manager's plan folder and the site-name objects. It keeps the
 * first DrFolder in the answer and re-types its reference as DrRecoveryRootFolder under a
 * localized name. The returned collection is therefore either empty or holds exactly one
 * FolderInventoryData.
 */
package com.vmware.srm.client.plans.related;

import com.vmware.dr.client.shared.data.FolderInventoryData;
import com.vmware.dr.client.shared.providers.SitesNameProvider;
import com.vmware.dr.client.shared.providers.related.RelatedObjectsProvider;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.plans.util.PlanL10N;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.srm.client.topology.impl.vmomi.ClientUtils;
import com.vmware.vim.binding.dr.ServiceInstanceContent;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Implementation of RelatedObjectsProvider to retrieve the root folder for the plans
 */
public class SiteRelatedPlanRootFolderProvider implements
        RelatedObjectsProvider<SrmServer, FolderInventoryData> {

    /**
     * Request context whose view runs the property-collector query; it is assigned only in the
     * constructor.
     */
    private SrmRequestContext _context;

    public SiteRelatedPlanRootFolderProvider(SrmRequestContext context) {

        _context = context;
    }

    @Override
    public Promise<? extends Collection<FolderInventoryData>> getRelatedObjects(SrmServer source) {

        // The view is taken from the context synchronously, before the content promise resolves,
        // and is captured for the later query.
        SrmServersView view = (SrmServersView) _context.view();

        // The content fetch must finish first because the site UUID and the recovery manager
        // reference used by the query both come from it.
        return ((SrmService) source.service())
                .getContent()
                .thenCompose((ServiceInstanceContent srmContent) -> getPlanRootFolderFromSite(view,
                        srmContent));
    }

    private Promise<? extends Collection<FolderInventoryData>> getPlanRootFolderFromSite(
            SrmServersView view,
            ServiceInstanceContent srmContent) {

        // The site reference uses DrServiceInstance as both type and value, with the site UUID in
        // the server-GUID position. This matches the third argument's role in the later
        // createMoRef call.
        ManagedObjectReference siteMoref = ClientUtils.createMoRef("DrServiceInstance",
                "DrServiceInstance",
                srmContent.getSiteUuid());

        // Both object specs and both sets of property specs go into one filter, so one round trip
        // returns the plan folder and the site-name objects together.
        PropertyCollector.FilterSpec filter = PCUtil.createFilterSpec(getObjectSpec(srmContent, siteMoref),
                getPropertySpecs());

        Promise<PcResult> rootFolderResultPromise = PCUtil.retrieveProperties(view,
                new PropertyCollector.FilterSpec[] { filter });

        return rootFolderResultPromise
                .thenApply((PcResult pcResult) -> {
                    List<FolderInventoryData> result = new ArrayList<>();
                    // A null result or one with no references gives an empty list, not a rejected
                    // promise.
                    if (pcResult == null || pcResult.getMoRefs().isEmpty()) {
                        return result;
                    }

                    // The answer mixes site-name objects with the folder, so only references of
                    // type DrFolder are kept.
                    List<ManagedObjectReference> rootFolderRefs = pcResult.getMoRefs()
                            .stream()
                            .filter(moref -> "DrFolder".equals(moref.getType()))
                            .collect(Collectors.toList());

                    // If several DrFolder references come back, the first in result order is used.
                    // With none, the list stays empty.
                    ManagedObjectReference ref = rootFolderRefs.isEmpty() ? null
                            : rootFolderRefs.get(0);
                    if (ref == null) {
                        return result;
                    }

                    // The reference keeps the folder's value and server GUID but takes the type
                    // DrRecoveryRootFolder. The fetched folder name is not read; the label comes
                    // from localization instead.
                    ManagedObjectReference uiRootFolderRef = ClientUtils.createMoRef(
                            "DrRecoveryRootFolder", ref.getValue(),
                            ref.getServerGuid());

                    // add the origin folder to the plan datagrid
                    FolderInventoryData folderData = new FolderInventoryData();
                    folderData.setMoRef(new MoRefData(uiRootFolderRef));
                    folderData.setName(PlanL10N.localize("plans.root.folder.name"));
                    // The root entry is marked non-expandable, so the grid shows it as a single
                    // row.
                    folderData.setExpandable(false);

                    result.add(folderData);
                    return result;
                });
    }

    /**
     * Lists site-name property specs first, then the DrFolder name property. These must match the
     * object types reached by getObjectSpec.
     */
    private PropertyCollector.PropertySpec[] getPropertySpecs() {
        List<PropertyCollector.PropertySpec> propertySpecs = new ArrayList<>();
        propertySpecs.addAll(SitesNameProvider.getPropertySpecs());
        propertySpecs.add(PCUtil.createPropertySpec("DrFolder",
                new String[] { "name" }));
        return propertySpecs.toArray(new PropertyCollector.PropertySpec[propertySpecs.size()]);
    }

    /**
     * The first object spec starts at the recovery manager and follows its planFolder property.
     * The second selects the site objects for siteMoref.
     */
    private PropertyCollector.ObjectSpec[] getObjectSpec(ServiceInstanceContent srmContent,
            ManagedObjectReference siteMoref) {
        ObjectSpecBuilder builder = new ObjectSpecBuilder(srmContent.getRecoveryManager(),
                true);
        builder.traverseTo("planFolder");
        return new PropertyCollector.ObjectSpec[] { builder.build(),
                SitesNameProvider.getObjectSpecs(siteMoref) };
    }

}
