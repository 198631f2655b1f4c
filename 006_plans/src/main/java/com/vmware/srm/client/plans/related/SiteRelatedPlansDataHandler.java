/*
 * Serves a request for the recovery plans of the site given by a DrServiceInstance reference. It
 * looks up the SRM server by that reference's server GUID, then asks a GenericRelatedPlansProvider
 * wrapping SiteRelatedPlansProvider for the plans. The answer is delivered as a promise.
 */
package com.vmware.srm.client.plans.related;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.FreeRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.FreeRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;

/**
 * Retrieve the related Plans for a Site.
 */
@DrInputType(MoRefData.class)
public class SiteRelatedPlansDataHandler implements FreeRequestHandler {

    @Override
    public Promise<DrData> handle(DrData input, FreeRequestContext context) {

        MoRefData siMoRef = (MoRefData) input;
        // Any other reference type fails synchronously with IllegalArgumentException, before any
        // lookup starts, so callers see a thrown exception rather than a rejected promise.
        if (!"DrServiceInstance".equals(siMoRef.getType())) {
            throw new IllegalArgumentException("Unexpected MoRef type: " + siMoRef.getType());
        }
        SrmServersView view = (SrmServersView) context.view();

        // The site provider is built once from the view. The generic provider is created only
        // after the server lookup resolves.
        SiteRelatedPlansProvider siteProvider = new SiteRelatedPlansProvider(view);

        return view.getSrmBy(siMoRef.getServerGuid())
                .thenCompose((SrmServer srm) -> {
                    GenericRelatedPlansProvider<SrmServer> provider = new GenericRelatedPlansProvider<SrmServer>(
                            view, siteProvider);
                    return provider.getRelatedObjects(srm);
                });
    }
}
