/*
 * Answers connectivity questions about the SRM server that owns a reference. Each check is a
 * boolean promise passed through orFalse, so failures resolve to false. getSrmConnectedData pairs
 * the status of the pair server with getRemoteSiteConnected. That method reads the connected
 * property of the remote sites with a property-collector query that starts at the site manager.
 */
package com.vmware.srm.client.infrastructure.connectivity.utils;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.connectivity.data.SrmConnectedData;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.topology.client.view.Server;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Connectivity of the SRM server owning an object to its paired site. A check that fails answers
 * false.
 */
public class ConnectivityUtil {

   /**
    * Type of the remote site objects; used both to ask for the property and to filter the
    * references that come back.
    */
   private static final String REMOTE_SITE = "DrSiteRemoteSite";

   public static Promise<SrmConnectedData> getSrmConnectedData(ManagedObjectReference objRef,
         SrmServersView view) {
      // A missing pair, or a pair server whose status is anything but ok, counts as not logged in.
      Promise<Boolean> authenticated = orFalse(view.getSrmBy(objRef.getServerGuid())
            .thenCompose(srm -> srm.getPair())
            .thenCompose(pair -> pair == null ? Promises.resolve(false)
                  : pair.getPairServer().thenCompose(Server::getStatus)
                        .thenApply(status -> status == Server.Status.ok)));
      // The remote-site check starts at once, and thenCombine waits for both checks. Neither side
      // rejects, because both pass through orFalse.
      return authenticated.thenCombine(getRemoteSiteConnected(objRef, view), SrmConnectedData::new);
   }

   /** Whether the SRM server owning objRef is connected to its paired site. */
   public static Promise<Boolean> getRemoteSiteConnected(ManagedObjectReference objRef,
         SrmServersView view) {
      return orFalse(view.getSrmBy(objRef.getServerGuid())
            .thenCompose(srm -> isRemoteSiteConnected(srm.service(), view)));
   }

   /** The "connected" property of the remote site the SRM knows. */
   public static Promise<Boolean> isRemoteSiteConnected(SrmService srm, SrmServersView view) {
      // anyMatch means one connected remote site is enough. No sites, or a connected property that
      // is missing or not TRUE, gives false.
      return orFalse(srm.getContent().thenCompose(content -> {
         // The spec starts at the site manager and follows remoteSiteList to reach the remote site
         // objects.
         ObjectSpecBuilder builder = new ObjectSpecBuilder(content.getSiteManager(), true);
         builder.traverseTo("remoteSiteList");
         return PCUtil.retrieveProperties(view, PCUtil.createFilterSpec(builder.build(),
               PCUtil.createPropertySpec(REMOTE_SITE, "connected")));
      }).thenApply(result -> result.getMoRefs().stream()
            .filter(ref -> REMOTE_SITE.equals(ref.getType()))
            .anyMatch(ref -> Boolean.TRUE.equals(result.tryGetProperty(ref, "connected")))));
   }

   /** Whether the VC paired with the SRM server owning objRef is connected. */
   public static Promise<Boolean> isRemoteVcConnected(MoRefData objRef, SrmServersView view) {
      // Unlike getSrmConnectedData, this looks up the VC by the pair's pairVcGuid and checks that
      // VC's status, not the pair SRM's.
      return orFalse(view.getSrmBy(objRef.getServerGuid())
            .thenCompose(srm -> srm.getPair())
            .thenCompose(pair -> pair == null ? Promises.resolve(false)
                  : view.getVcBy(pair.pairVcGuid()).thenCompose(Server::getStatus)
                        .thenApply(status -> status == Server.Status.ok)));
   }

   /**
    * Only a check that resolves to true gives true; a rejection or a resolved false both give
    * false.
    */
   private static Promise<Boolean> orFalse(Promise<Boolean> check) {
      return check.materialize().thenApply(result -> result.isSuccessful() && result.getResult());
   }
}
