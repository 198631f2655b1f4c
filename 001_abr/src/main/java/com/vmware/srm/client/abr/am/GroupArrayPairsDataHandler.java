/*
 * Returns every array pair, each marked by whether the storage provider reports it as not yet
 * assigned to a datastore group. The full list comes from dispatching "getArrayPairs" with the
 * same input. In parallel, the input flag picks an SRM service, whose replication storage provider
 * is found and asked for unassigned arrays. The two results are combined by matching each pair's
 * replicated array pair reference against the unassigned set.
 */
package com.vmware.srm.client.abr.am;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.abr.am.data.ArrayPairData;
import com.vmware.srm.client.abr.am.data.GroupArrayPairData;
import com.vmware.srm.client.infrastructure.commonData.BooleanDrData;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.replication.StorageProvider;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;

/**
 * Handles request for array pairs, marking those not yet assigned to a datastore group.
 *
 */
@DrInputType(BooleanDrData.class)
public class GroupArrayPairsDataHandler implements SrmRequestHandler {

   @Override
   public Promise<DrDataList<GroupArrayPairData>> handle(DrData input, SrmRequestContext context) {
      Promise<DrDataList<ArrayPairData>> arrayPairsDataPromise =
            context.dispatch("getArrayPairs", input);

      boolean isProtectedSiteLocal = ((BooleanDrData) input).getValue();
      // The negated flag is what chooses the SRM service, and the chosen service is then treated
      // as the protected site's service by getArrayPairs.
      Promise<Set<ManagedObjectReference>> suitableArrayPairsPromise = TopologyUtil.getSrmService(context,
            !isProtectedSiteLocal)
            .thenCompose(srmService -> getArrayPairs(context.view(), srmService));

      return arrayPairsDataPromise.thenCombine(suitableArrayPairsPromise,
            (DrDataList<ArrayPairData> allArrayPairs, Set<ManagedObjectReference> suitableArrayPairs) -> {

         // Each pair is wrapped with its membership flag in the original order, and the collector
         // builds a DrDataList directly through ArrayList add and addAll.
         return allArrayPairs.stream().map(arrayPair -> new GroupArrayPairData(arrayPair,
               suitableArrayPairs.contains(arrayPair.getReplicatedArrayPairMoRef())))
               .collect(DrDataList::new, ArrayList::add, ArrayList::addAll);
      });
   }

   /**
    * Resolves to the set of unassigned array pair references, or to an empty set when no storage
    * provider is found or it reports none.
    */
   private Promise<Set<ManagedObjectReference>> getArrayPairs(ServersView view,
         SrmService protectedSiteSrmService) {

      // A new set is created on each call, so separate requests never share results.
      final Set<ManagedObjectReference> replicatedArrayPairs = new HashSet<>();
      return getStorageProvider(view, protectedSiteSrmService).thenCompose(storageProviderRef -> {
         // With no storage provider the chain resolves to null, and the next stage turns that null
         // into an empty set.
         if (storageProviderRef == null) {
            return Promises.resolve(null);
         }

         StorageProvider sProvider = (StorageProvider) protectedSiteSrmService.createStub(storageProviderRef);
         FuturePromise<ManagedObjectReference[]> unassignedArrayPairsPromise = new FuturePromise<>();
         sProvider.queryUnassignedDatastoreGroupArrays(unassignedArrayPairsPromise);
         return unassignedArrayPairsPromise;
      }).thenApply(unassignedArrayPairs -> {
         // ArrayUtils.isEmpty is true for both a null array and an empty one, so either case
         // yields an empty set.
         if (ArrayUtils.isEmpty(unassignedArrayPairs)) {
            return Collections.emptySet();
         }
         replicatedArrayPairs.addAll(Arrays.asList(unassignedArrayPairs));
         return replicatedArrayPairs;
      });
   }

   /**
    * Reads the replication manager from the service content, fetches its "replicationProvider"
    * property and takes the first provider of type DrReplicationStorageProvider. It resolves to
    * null when the property is null or no provider has that type.
    */
   private static Promise<ManagedObjectReference> getStorageProvider(ServersView view,
         SrmService srmService) {
      return srmService.getContent()
            .thenApply(content -> content.replicationManager)
            .thenCompose(
                  replicationManager -> PCUtil.<ManagedObjectReference[]>retrieveProperty(view, replicationManager, "replicationProvider"))
            .thenApply(replicationProviders -> {
               if (replicationProviders == null) {
                  return null;
               }
               return Arrays.stream(replicationProviders)
                     .filter(provider -> "DrReplicationStorageProvider".equals(provider.getType()))
                     .findFirst().orElse(null);
            });
   }
}
