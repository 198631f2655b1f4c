/*
 * Builds a lookup from replicated array pair identifiers to managed object references by querying
 * the property collector from a storage manager. The private query walks from the storage manager
 * through arrayManager to arrayPair and asks only for each pair's info key, peer array id and peer
 * array pair. The public method then reads that result when the promise completes and folds the
 * three values into one read-only map.
 */
package com.vmware.srm.client.impex.utils;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.constants.dr.storage.REPLICATED_ARRAY_PAIR;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ArrayManagerUtil {

   /**
    * Local pair keys and peer array ids share one key space in the returned map. If a peer array
    * id equals a local pair key, the entry put later wins, because HashMap.put overwrites.
    */
   public static Promise<Map<String, ManagedObjectReference>> getArrayPairKeyToMoRef(ServersView srmView,
                     ManagedObjectReference storageManagerMoRef) {
      return getArrayPairInventory(srmView, storageManagerMoRef).thenApply(pcResult -> {
         // Map both the local array pair key and the peer's array id, the latter to the peer array pair.
         Map<String, ManagedObjectReference> keyToMoRef = new HashMap<>();
         // Keeps only array pair objects, so no other object in the result is read for array pair
         // properties.
         pcResult.getMoRefs().stream()
                 .filter(moRef -> "DrStorageReplicatedArrayPair".equals(moRef.getType()))
                 .forEach(moRef -> {
                     String key = (String) pcResult.getProperty(moRef, REPLICATED_ARRAY_PAIR.INFO_.KEY);
                     keyToMoRef.put(key, moRef);
                     String peerKey =
                             (String) pcResult.getProperty(moRef, REPLICATED_ARRAY_PAIR.PEER_.ARRAY_ID);
                     ManagedObjectReference peer = (ManagedObjectReference) pcResult
                             .getProperty(moRef, REPLICATED_ARRAY_PAIR.PEER_.ARRAY_PAIR);
                     keyToMoRef.put(peerKey, peer);
                 });
         return Collections.unmodifiableMap(keyToMoRef);
      });
   }

   private static Promise<PcResult> getArrayPairInventory(ServersView srmView, ManagedObjectReference storageManager) {
      PropertyCollector.PropertySpec arrayPairSpec = PCUtil.createPropertySpec("DrStorageReplicatedArrayPair",
                                               new String[] { REPLICATED_ARRAY_PAIR.INFO_.KEY,
                                               REPLICATED_ARRAY_PAIR.PEER_.ARRAY_PAIR,
                                               REPLICATED_ARRAY_PAIR.PEER_.ARRAY_ID });

      ObjectSpecBuilder specBuilder = new ObjectSpecBuilder(storageManager);
      // The two hops form the whole path: first from the storage manager into its arrayManager
      // property, then from each DrStorageArrayManager into its arrayPair property. Without the
      // second hop no array pair would be reached.
      ObjectSpecBuilder.TraversalSpecBuilder rootTraversal = specBuilder.traverseTo("arrayManager");
      rootTraversal.traverseTo("DrStorageArrayManager", "arrayPair");

      PropertyCollector.FilterSpec filterSpec = new PropertyCollector.FilterSpec(
               new PropertyCollector.PropertySpec[]{arrayPairSpec},
               new PropertyCollector.ObjectSpec[]{specBuilder.build()},
               true);

      return PCUtil.retrieveProperties(srmView, new PropertyCollector.FilterSpec[]{filterSpec});
   }

}
