/*
 * Builds the server list for the inventory view by turning each local SRM server into a
 * ServerInfo, plus a second ServerInfo for its paired server when the pair can be read. The
 * promise for each server becomes a tuple of the two. reduce gathers the tuples into one list,
 * which is then flattened into a DrDataList of ServerData with duplicates removed by server GUID.
 * transformSrm and transformPair complete their promise on both success and error, so a failed
 * lookup gives fallback data for that server.
 */
package com.vmware.srm.client.sites.inventory;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.impl.PromiseImpl;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.utilities.HashUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.infrastructure.tuple.Tuple2;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.sites.inventory.data.ServerData;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmPairSetup;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.ServiceInstanceContent;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

@DrInputType
public class ServerDataHandler implements SrmRequestHandler {

   /**
    * One server entry for the response. Its identity is the server GUID alone, so two infos with
    * the same GUID but different site names or authentication flags are equal, and a HashSet keeps
    * only the first one added.
    */
   private static final class ServerInfo {
      final MoRefData serviceInstance;
      final String siteName;
      final boolean isAuthenticated;

      // cached hash code, computed from the server GUID on first use
      private Integer _hash = null;
      @Override
      public int hashCode() {
         // A null field means the hash is not computed yet; because _hash is an Integer, a
         // computed hash of 0 is still cached.
         if (_hash == null) {
             _hash = HashUtils.getHashCode(serviceInstance.getServerGuid());
         }

         return _hash;
      }

      @Override
      public boolean equals(Object obj) {
         if (this == obj) {
            return true;
         }
         if (obj == null) {
            return false;
         }
         if (getClass() != obj.getClass()) {
            return false;
         }
         ServerInfo other = (ServerInfo) obj;
         // Compares only the GUIDs, matching hashCode, so the set in handle treats infos with the
         // same GUID as one.
         return HashUtils.areEqual(serviceInstance.getServerGuid(), other.serviceInstance.getServerGuid());
      }

      ServerInfo(
            MoRefData serviceInstance,
            String siteName,
            boolean isAuthenticated) {
         this.serviceInstance = serviceInstance;
         this.siteName = siteName;
         this.isAuthenticated = isAuthenticated;
      }

      ServerData toServerData() {
         ServerData sd = new ServerData();
         sd.setIsAuthenticated(this.isAuthenticated);
         sd.setSiteName(this.siteName);
         sd.setServiceInstance(this.serviceInstance);

         return sd;
      }
   }

   @Override
   public Promise<DrData> handle(DrData input, SrmRequestContext context) {
      final SrmServersView view = (SrmServersView) context.view();
      final Stream<SrmServer> localSrms = view.getLocalSrmServers();
      return localSrms
         .flatMap(srm -> {
            Promise<ServerInfo> infoPromise = transformSrm(srm);

            // materialize turns the outcome of the pair lookup into a result value, so a failed or
            // empty pair lookup becomes a null pair info instead of failing this server's entry.
            Promise<ServerInfo> pairInfoPromise =
               srm.getPair()
               .materialize()
               .thenCompose(result -> {
                  if (result.isSuccessful() && result.getResult() != null) {
                     return transformPair(result.getResult());
                  } else {
                     return Promises.resolve(null);
                  }
               });

            // thenCombine waits for both promises; the second element of the tuple is null when
            // the server has no readable pair.
            return infoPromise.thenCombine(pairInfoPromise, (info, pairInfo) -> new Tuple2<>(info, pairInfo));
         })
         .reduce(
            new ArrayList<Tuple2<ServerInfo, ServerInfo>>(),
            (infos, infoTuple) -> {
               // The same list instance is the accumulator for every element, so it is mutated and
               // returned rather than copied.
               infos.add(infoTuple);
               return infos;
            })
         .thenApply(infos -> {
            DrDataList<ServerData> result = new DrDataList<>();
            Set<ServerInfo> infoSet = new HashSet<>();
            infos.stream().forEach(info -> {
               //The set drops servers with the same GUID, e.g. a local server that is also another server's pair.
               if (infoSet.add(info.getFirst())) {
                  result.add(info.getFirst().toServerData());
               }
               // A null pair is skipped. Example: if the tuples arrive as (A,B) and then (B,A),
               // the set accepts A and B from the first tuple and rejects both from the second, so
               // two ServerData are returned.
               if (info.getSecond() != null && infoSet.add(info.getSecond())) {
                  result.add(info.getSecond().toServerData());
               }
            });

            return result;
         });
   }

   private static Promise<ServerInfo> transformSrm(SrmServer srm) {
      // The service instance is fetched first, and its content is then read through a
      // FuturePromise that retrieveContent uses as its callback.
      Promise<ServiceInstanceContent> getContent = ((SrmService) srm.service()).getServiceInstance()
         .thenCompose(si -> {
            FuturePromise<ServiceInstanceContent> contentPromise = new FuturePromise<>();
            si.retrieveContent(contentPromise);
            return contentPromise;
         });

      //Create a new ServerInfo from SrmServer; the site name comes from the content on success, else the host
      PromiseImpl<ServerInfo> result = new PromiseImpl<>();

      getContent.onSuccess(content -> {
         result.setResult(new ServerInfo(
               new MoRefData("DrServiceInstance", "DrServiceInstance", srm.guid()),
               content.getSiteName(), true));
      });

      // If the content cannot be read, the site name falls back to the URL host; isAuthenticated
      // is still true, as in the success branch.
      getContent.onError(exc -> {
         result.setResult(new ServerInfo(
               new MoRefData("DrServiceInstance", "DrServiceInstance", srm.guid()),
               srm.url().getHost(), true));
      });

      return result;
   }

   private static Promise<ServerInfo> transformPair(
         SrmPairSetup pair) {
      //Create a new ServerInfo from the pair view; isAuthenticated depends on the pair server lookup.
      PromiseImpl<ServerInfo> result = new PromiseImpl<>();

      // On success the GUID comes from the resolved pair server and the name from the pair setup;
      // on error both come from the pair setup data.
      pair.getPairServer()
         .onSuccess(srm -> {
            result.setResult(new ServerInfo(
                  new MoRefData("DrServiceInstance", "DrServiceInstance", srm.guid()),
                  pair.pairServerName(), true));
         })
         .onError(exc -> {
            //Fall back to the pair data; a NotAuthenticated cause marks the server as not authenticated
            result.setResult(new ServerInfo(
                  new MoRefData("DrServiceInstance", "DrServiceInstance",
                        pair.pairServerGuid()), pair.pairServerName(), !(exc.getCause() instanceof NotAuthenticated)));
         });

      return result;
   }
}
