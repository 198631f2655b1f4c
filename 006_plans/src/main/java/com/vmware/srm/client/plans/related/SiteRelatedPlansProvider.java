/*
 * Lists an SRM server's recovery plans as PlanData items holding each plan's reference and name.
 * getRelatedObjects fetches the service content to obtain the recovery manager. From it, one
 * property-collector filter follows the plans property and requests each DrRecoveryRecoveryPlan's
 * name. Each returned reference becomes one PlanData, in the order the result gives them.
 */
package com.vmware.srm.client.plans.related;

import com.vmware.dr.client.shared.providers.related.RelatedObjectsProvider;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.plans.inventory.data.PlanData;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.constants.dr.recovery.RECOVERY_PLAN;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The plans related to a site
 */
public class SiteRelatedPlansProvider implements RelatedObjectsProvider<SrmServer, PlanData> {

    /**
     * View used to run the property query. It is set only in the constructor and is shared across
     * calls.
     */
    private ServersView _view;

    public SiteRelatedPlansProvider(ServersView view) {
        this._view = view;
    }

    @Override
    public Promise<? extends Collection<PlanData>> getRelatedObjects(SrmServer source) {

        // The recovery manager reference is available only after the content promise resolves, so
        // the whole query is composed onto it.
        return ((SrmService) source.service()).getContent().thenCompose(srmContent -> {
            ObjectSpecBuilder builder = new ObjectSpecBuilder(srmContent.recoveryManager,
                    true);
            builder.traverseTo("plans");
            // One filter: start at the recovery manager, follow plans, and read the plan name
            // property on each DrRecoveryRecoveryPlan.
            PropertyCollector.FilterSpec filter = PCUtil.createFilterSpec(builder.build(),
                    new PropertyCollector.PropertySpec[] {
                            PCUtil.createPropertySpec("DrRecoveryRecoveryPlan",
                                    new String[] { RECOVERY_PLAN.INFO_.NAME }) });

            Promise<PcResult> plansResultPromise = PCUtil.retrieveProperties(_view,
                    new PropertyCollector.FilterSpec[] { filter });

            return plansResultPromise.thenApply((PcResult plansResult) -> {
                List<PlanData> result = new ArrayList<>();
                // A null result or one with no references yields an empty list rather than a
                // failure.
                if (plansResult == null || plansResult.getMoRefs().isEmpty()) {
                    return result;
                }
                // One PlanData per returned reference. The name is read from the same result by
                // reference and cast to String.
                for (ManagedObjectReference ref : plansResult.getMoRefs()) {
                    PlanData pgData = new PlanData();
                    pgData.setMoRef(new MoRefData(ref));
                    pgData.setName((String) plansResult.getProperty(ref,
                            RECOVERY_PLAN.INFO_.NAME));
                    result.add(pgData);
                }
                return result;
            });
        });
    }

}
