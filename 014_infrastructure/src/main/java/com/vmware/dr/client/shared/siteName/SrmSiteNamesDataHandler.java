/*
 * Answers a site-names request for an SRM server with one property-collector query.
 * SitesNameProvider supplies the object and property specs for the given DrServiceInstance, the
 * query runs against the request's servers view, and the parsed names and references are copied
 * into a PairSitesNames. The input must be a MoRefData, as the DrInputType annotation declares and
 * the cast in handle requires.
 */
package com.vmware.dr.client.shared.siteName;

import com.vmware.dr.client.shared.providers.SitesNameProvider;
import com.vmware.dr.client.shared.siteName.data.PairSitesNames;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;

/**
 * Site names of an SRM server and of its paired site; the input is the DrServiceInstance of the
 * server.
 */
@DrInputType(MoRefData.class)
public class SrmSiteNamesDataHandler implements SrmRequestHandler {
   @Override
   public Promise<PairSitesNames> handle(DrData input, SrmRequestContext context) {
      // createFilterSpec receives the property specs as an array, so the provider's list is copied
      // into one here.
      PropertyCollector.FilterSpec spec = PCUtil.createFilterSpec(
            SitesNameProvider.getObjectSpecs((MoRefData) input),
            SitesNameProvider.getPropertySpecs().toArray(new PropertyCollector.PropertySpec[0]));
      // Parsing and copying happen inside thenApply, so handle returns at once and the names
      // arrive with the promise.
      return PCUtil.retrieveProperties(context.view(), spec).thenApply(pcResult -> {
         // All four values come from the one parsed result, so the local and remote names and
         // references belong to the same query.
         SitesNameProvider.SitesNamesResult names = SitesNameProvider.getResult(pcResult);
         PairSitesNames result = new PairSitesNames();
         result.setLocalSiteName(names.localSiteName);
         result.setRemoteSiteName(names.remoteSiteName);
         result.setLocalSiteRef(names.localSiteRef);
         result.setRemoteSiteRef(names.remoteSiteRef);
         return result;
      });
   }
}
