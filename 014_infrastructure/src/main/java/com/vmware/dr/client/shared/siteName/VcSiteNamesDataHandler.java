/*
 * Answers a site-names request from the topology held by the request context and ignores its
 * input. The local vCenter comes from the context's SRM server and the remote one from the
 * context's pair setup. Only the local name is fetched asynchronously; the pair's name and guid
 * are read directly.
 */
package com.vmware.dr.client.shared.siteName;

import com.vmware.dr.client.shared.siteName.data.PairSitesNames;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmPairSetup;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.vc.VcServer;

/**
 * Names of the vCenter of the request's SRM server and of the paired vCenter, with their
 * ServiceInstance references. Without a pair the remote fields stay null.
 */
@DrInputType
public class VcSiteNamesDataHandler implements SrmRequestHandler {
   /**
    * Used for the first two arguments of each MoRefData built below, so the local and remote
    * references differ only in the vCenter guid.
    */
   private static final String SI_TYPE = "ServiceInstance";

   @Override
   public Promise<PairSitesNames> handle(DrData input, SrmRequestContext context) {
      // The type argument on extServer casts the request's extension server to SrmServer, and its
      // vc() gives the local vCenter.
      VcServer vc = context.<SrmServer>extServer().vc();
      // Read before the asynchronous step, so the lambda uses the pair setup returned here rather
      // than asking the context again.
      SrmPairSetup pair = context.pairSetup();
      return vc.getName().thenApply(name -> {
         PairSitesNames result = new PairSitesNames();
         result.setLocalSiteName(name);
         result.setLocalSiteRef(new MoRefData(SI_TYPE, SI_TYPE, vc.guid()));
         // Without a pair setup the remote name and reference stay null; the local fields are
         // filled either way.
         if (pair != null) {
            result.setRemoteSiteName(pair.pairVcName());
            result.setRemoteSiteRef(new MoRefData(SI_TYPE, SI_TYPE, pair.pairVcGuid()));
         }
         return result;
      });
   }
}
