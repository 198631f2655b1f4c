/*
 * Handles a request whose input is a service-instance managed object reference. It checks the
 * reference type, looks the server up by the reference's server GUID in the request's server view,
 * and asks a generic related-groups provider, built around a site-level groups provider, for the
 * groups related to that server, all through promises.
 */
package com.vmware.srm.client.groups.related;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.FreeRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.FreeRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;

@DrInputType(MoRefData.class)
public class SiteRelatedGroupsDataHandler implements FreeRequestHandler {

   @Override
   public Promise<DrData> handle(DrData input, FreeRequestContext context) {
      MoRefData siMoRef = (MoRefData) input;

      // Any other reference type is rejected before a lookup starts, so this failure is thrown
      // directly instead of through the returned promise.
      if (!"DrServiceInstance".equals(siMoRef.getType())) {
         throw new IllegalArgumentException("Unexpected MoRef type: " + siMoRef.getType());
      }
      SrmServersView view = (SrmServersView) context.view();
      SiteRelatedGroupsProvider siteProvider = new SiteRelatedGroupsProvider(view);

      return view.getSrmBy(siMoRef.getServerGuid())
            .thenCompose(srm -> {
               GenericRelatedGroupsProvider<SrmServer> provider =
                     new GenericRelatedGroupsProvider<SrmServer>(view, siteProvider);

               return provider.getRelatedObjects(srm);
            });
   }
}
