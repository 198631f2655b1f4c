/*
 * Builds property-collector queries that reach array managers, their replicated pairs, those
 * pairs' running tasks and the managers' storage adapters. createResult then reads that one result
 * and turns every local array and peer array combination into an ArrayPairData. Combinations that
 * also exist as replicated pair objects are marked enabled. For each pair the remote array manager
 * is found asynchronously through the storage manager reached from _view, and its name comes from
 * a second property retrieval. The object specs and getPropertySpecs must be used together in one
 * query, because createResult reads every property they request from the same PcResult.
 */
package com.vmware.srm.client.abr.am.providers;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.srm.client.abr.am.data.ArrayPairData;
import com.vmware.srm.client.abr.utils.AbrL10N;
import com.vmware.srm.client.abr.utils.AbrUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.storage.ArrayInfo;
import com.vmware.vim.binding.dr.storage.StorageManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.constants.dr.SERVICE_INSTANCE;
import com.vmware.vim.constants.dr.storage.REPLICATED_ARRAY_PAIR;
import com.vmware.vim.constants.dr.storage.STORAGE_ADAPTER;
import com.vmware.vim.constants.vim.TASK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArrayPairDataProvider {

   private static final Logger LOGGER = LoggerFactory.getLogger(ArrayPairDataProvider.class);
   /**
    * getEnabledArrayPair compares each running task's info key against these two keys; a match on
    * either one counts as a device discovery in progress.
    */
   private static final String DISCOVER_DEVICES_TASK_KEY =
      "dr.storage.ReplicatedArrayPair.discoverDevices";
   private static final String DISCOVER_LOCAL_DEVICES_TASK_KEY =
      "dr.storage.ReplicatedArrayPair.discoverLocalDevices";

   /**
    * The info key and the peer array id give the same local and remote keys that createId joins,
    * so enabled pairs can be matched with the pairs built from arrayInfo.
    */
   private static final String[] ARRAY_PAIR_PROPERTIES = new String[]{
      REPLICATED_ARRAY_PAIR.INFO_.KEY,
      REPLICATED_ARRAY_PAIR.PEER_.ARRAY_ID,
      "deviceDiscoveryStatus",
      "stretchedStorageSupport",
      "taskInProgress"
   };

   /**
    * "arrayInfo" yields the candidate pairs, "arrayPair" the enabled ones, "adapter" drives the
    * remote lookup, and "name" becomes the local manager name.
    */
   private static final String[] ARRAY_MANAGER_PROPERTIES = new String[]{
      "name",
      "arrayInfo",
      "arrayPair",
      "adapter"
   };

   private static final String[] STORAGE_ADAPTER_PROPERTIES = new String[]{
      STORAGE_ADAPTER.INFO_.UUID
   };

   private static final String[] TASK_PROPERTIES = new String[]{
      TASK.INFO_.KEY
   };

   /**
    * Used both to reach a storage manager for the remote lookup and to retrieve the remote
    * manager's properties, which lie outside the original query.
    */
   protected final SrmServersView _view;

   public ArrayPairDataProvider(SrmServersView view) {
      this._view = view;
   }

   /**
    * Traverses from one array manager to its pairs and on to their running tasks, and separately
    * to its adapter, so every object that createResult reads is in the result.
    */
   public PropertyCollector.ObjectSpec getArrayManagerObjectSpec(ManagedObjectReference moRef) {
      ObjectSpecBuilder builder = new ObjectSpecBuilder(moRef);
      builder.traverseTo("arrayPair").traverseTo("taskInProgress");
      builder.traverseTo("adapter");
      return builder.build();
   }

   /**
    * Same traversal as for a single manager, but it starts at the service instance and reaches
    * every array manager through the storage manager in its content.
    */
   public PropertyCollector.ObjectSpec getServiceInstanceObjectSpec(ManagedObjectReference moRef) {
      ObjectSpecBuilder builder = new ObjectSpecBuilder(moRef, true);
      ObjectSpecBuilder.TraversalSpecBuilder traversalSpecBuilder = builder
         .traverseTo(SERVICE_INSTANCE.CONTENT_.STORAGE_MANAGER, true)
         .traverseTo("arrayManager");
      traversalSpecBuilder.traverseTo("arrayPair").traverseTo("taskInProgress");
      traversalSpecBuilder.traverseTo("adapter");

      return builder.build();
   }

   /**
    * Key used to match the two pair sources; for example local key "A1" and remote key "B7" give
    * "A1:B7".
    */
   private static String createId(ArrayPairData arrayPair) {
      return arrayPair.getLocalArrayPairKey() + ":" + arrayPair.getRemoteArrayPairKey();
   }

   /**
    * One spec for each object type the traversals visit, each listing the properties later read
    * from PcResult for that type.
    */
   public List<PropertyCollector.PropertySpec> getPropertySpecs() {
      List<PropertyCollector.PropertySpec> result = new ArrayList<>();
      result.add(PCUtil.createPropertySpec(
         "DrStorageReplicatedArrayPair",
         getArrayPairProperties()
      ));
      result.add(PCUtil.createPropertySpec(
         "DrStorageArrayManager",
         getArrayManagerProperties()
      ));

      result.add(PCUtil.createPropertySpec(
         "DrStorageStorageAdapter",
         getStorageAdapterProperties()
      ));

      result.add(PCUtil.createPropertySpec(
         "Task",
         getTaskInProgressProperties()
      ));

      return result;
   }

   /**
    * The result also holds pair, adapter and task objects, so only array manager references are
    * processed. Each manager's pairs arrive asynchronously and are concatenated into a single
    * list.
    */
   public Promise<DrDataList<ArrayPairData>> createResult(PcResult pcResult) {
      // Array manager references.
      List<ManagedObjectReference> amList = pcResult.getMoRefs()
         .stream()
         .filter(moRef -> "DrStorageArrayManager".equals(moRef.getType()))
         .collect(Collectors.toList());

      return Streams
         .from(amList)
         .flatMap(arrayManagerRef -> getArrayManagerArrayPairs(arrayManagerRef, pcResult))
         .reduce(new DrDataList<ArrayPairData>(), (list, next) -> {
            // The same DrDataList instance collects the pairs of every manager, so the returned
            // list holds them all.
            list.addAll(next);
            return list;
         });
   }

   /**
    * These four getters are protected so that a subclass can override them and change what
    * getPropertySpecs requests.
    */
   protected String[] getArrayPairProperties() {
      return ARRAY_PAIR_PROPERTIES;
   }

   protected String[] getArrayManagerProperties() {
      return ARRAY_MANAGER_PROPERTIES;
   }

   protected String[] getStorageAdapterProperties() {
      return STORAGE_ADAPTER_PROPERTIES;
   }

   protected String[] getTaskInProgressProperties() {
      return TASK_PROPERTIES;
   }

   /**
    * @param moRef array manager mo ref.
    * @return replicated {@link ArrayPairData} of the array manager, with enabled pairs marked.
    */
   protected Promise<Collection<ArrayPairData>> getArrayManagerArrayPairs(
      ManagedObjectReference moRef, PcResult pcResult
   ) {
      // All retrieved array pairs from the array manager.
      Promise<Collection<ArrayPairData>> replicatedArrayPairsPromise =
         this.getReplicatedArrayPairs(moRef, pcResult);

      // The merge waits until the replicated pairs, with their remote lookups, have resolved.
      return replicatedArrayPairsPromise
         .thenApply(replicatedArrayPairs -> {
            LOGGER.trace(
               "Array manager [{}] has {} replicated array pairs",
               moRef, replicatedArrayPairs.size()
            );

            // Enabled (created) array pairs.
            ManagedObjectReference[] arrayPairs = pcResult.tryGetProperty(moRef, "arrayPair");
            // A missing "arrayPair" property is treated as a manager with no enabled pairs.
            if (arrayPairs == null) {
               arrayPairs = new ManagedObjectReference[0];
            }
            // Collectors.toMap throws IllegalStateException when two enabled pairs share the same
            // local and remote keys, and that fails this promise.
            Map<String, ArrayPairData> enabledArrayPairsMap =
               Arrays.stream(arrayPairs)
                  .map(arrayPair -> getEnabledArrayPair(arrayPair, pcResult))
                  .collect(Collectors.toMap(ArrayPairDataProvider::createId, Function.identity()));
            LOGGER.trace(
               "Array manager [{}] has {} enabled array pairs",
               moRef, enabledArrayPairsMap.size()
            );

            // Get the enabled array pair by id and set 'enabled' flag.
            replicatedArrayPairs.forEach(replicatedPair -> {
               String pairId = createId(replicatedPair);
               ArrayPairData enabledArrayPair = enabledArrayPairsMap.get(pairId);
               if (enabledArrayPair != null) {
                  replicatedPair.setEnabled(true);
                  // TODO UI - Can ArrayPair have "peer"?
                  replicatedPair.setHasPeer(true);
                  // No remote manager was found, so the "- -" name is replaced with the localized
                  // unknown label for an enabled pair.
                  if (replicatedPair.getRemoteArrayManagerRef() == null) {
                     replicatedPair.setRemoteArrayManagerName(
                        AbrL10N.localize("arrayManager.name.unknown")
                     );
                  }
                  // The pair reference and the discovery and stretched-storage state are taken
                  // from the enabled pair object, because the arrayInfo-based pair has none of
                  // them.
                  replicatedPair.setReplicatedArrayPairMoRef(
                     enabledArrayPair.getReplicatedArrayPairMoRef()
                  );
                  replicatedPair.setDiscoveringDevices(enabledArrayPair.isDiscoveringDevices());
                  replicatedPair.setStretchedStorageSupported(
                     enabledArrayPair.isStretchedStorageSupported()
                  );
               }
            });

            return replicatedArrayPairs;
         });
   }

   /**
    * Each local array yields one pair per peer array; for example, two local arrays with 3 and 0
    * peers give 3 pairs. A null or empty arrayInfo resolves straight to an empty list.
    */
   protected Promise<Collection<ArrayPairData>> getReplicatedArrayPairs(
      ManagedObjectReference moRef, PcResult pcResult
   ) {
      ArrayInfo[] arrayInfos = pcResult.tryGetProperty(moRef, "arrayInfo");

      if (ArrayUtils.isEmpty(arrayInfos)) {
         return Promises.resolve(Collections.emptyList());
      }

      return Streams.from(Arrays.asList(arrayInfos))
         .flatMap(arrayInfo -> {
            // A local array with no peers contributes nothing.
            if (ArrayUtils.isEmpty(arrayInfo.peerArray)) {
               return Streams.empty();
            }
            return Streams.from(Arrays.asList(arrayInfo.peerArray))
               .flatMap(peerArrayInfo ->
                  this.getArrayPairReplicatedData(moRef, pcResult, arrayInfo, peerArrayInfo));
         }).reduce(new ArrayList<>(), (list, next) -> {
            list.add(next);
            return list;
         });
   }

   protected Promise<? extends ArrayPairData> getArrayPairReplicatedData(
      ManagedObjectReference moRef, PcResult pcResult, ArrayInfo arrayInfo,
      ArrayInfo.PeerArrayInfo peerArrayInfo
   ) {
      // The synchronous fill must run first, because the remote lookup below reads the local
      // manager reference and the remote key that it sets.
      ArrayPairData arrayPair = new ArrayPairData();

      // Sync part.
      Consumer<? super ArrayPairData> baseInfoConsumer = getArrayPairBaseConsumer(
         moRef, arrayInfo, peerArrayInfo, pcResult
      );
      baseInfoConsumer.accept(arrayPair);

      // Async part.
      Promise<ManagedObjectReference> remoteManagerRefPromise = getRemoteArrayManager(
         arrayPair.getLocalArrayManagerRef(), arrayPair.getRemoteArrayPairKey(), pcResult
      );

      // With a remote manager, the remote names come from a further retrieval before the display
      // name is built. Without one, the remote key stands in as the remote pair name; for example
      // local "ArrA" and key "B7" give "ArrA ↔ B7".
      return remoteManagerRefPromise.thenCompose(remoteManagerRef -> {
         if (remoteManagerRef != null) {
            arrayPair.setRemoteArrayManagerRef(new MoRefData(remoteManagerRef));
            arrayPair.setHasPeer(true);
            return getRemoteManagerNameConsumer(remoteManagerRef, arrayPair.getRemoteArrayPairKey())
               .thenApply(remoteManagerNameConsumer -> {
                  remoteManagerNameConsumer.accept(arrayPair);
                  arrayPair
                     .setArrayPairName(String.format(
                        "%s \u2194 %s",
                        arrayPair.getLocalArrayPairName(),
                        arrayPair.getRemoteArrayPairName()
                     ));
                  return arrayPair;
               }
            );
         } else {
            arrayPair.setRemoteArrayManagerName("- -");
            arrayPair.setRemoteArrayPairName(arrayPair.getRemoteArrayPairKey());
            arrayPair
               .setArrayPairName(String.format(
                  "%s \u2194 %s",
                  arrayPair.getLocalArrayPairName(),
                  arrayPair.getRemoteArrayPairKey()
               ));
            return Promises.resolve(arrayPair);
         }
      });
   }

   /* Synchronous part */
   protected Consumer<? super ArrayPairData> getArrayPairBaseConsumer(
      ManagedObjectReference moRef,
      ArrayInfo arrayInfo,
      ArrayInfo.PeerArrayInfo peerArrayInfo,
      PcResult pcResult
   ) {
      // The local manager name is read once, when the consumer is built, and captured by it. The
      // local pair name falls back to the array key when the array has no name.
      String localAmName = pcResult.tryGetProperty(moRef, "name");

      return arrayPair -> {
         arrayPair.setLocalArrayManagerRef(new MoRefData(moRef));
         arrayPair
            .setLocalArrayPairName(arrayInfo.name != null ? arrayInfo.name : arrayInfo.key);
         arrayPair.setLocalArrayPairKey(arrayInfo.key);
         arrayPair.setRemoteArrayPairKey(peerArrayInfo.key);
         arrayPair.setEnabled(false);
         arrayPair.setLocalArrayManagerName(localAmName);
      };
   }

   /* Async part */
   protected Promise<ManagedObjectReference> getRemoteArrayManager(
      ManagedObjectReference amRef,
      String remoteArrayPairKey,
      PcResult pcResult
   ) {
      // Without a storage adapter there is nothing to search by, so the pair resolves as having no
      // remote manager.
      ManagedObjectReference storageAdapter = pcResult.tryGetProperty(amRef, "adapter");

      if (storageAdapter == null) {
         return Promises.resolve(null);
      }

      String sraUuid = pcResult.getProperty(storageAdapter, STORAGE_ADAPTER.INFO_.UUID);
      // The storage manager is requested for the server GUID carried by the local array manager
      // reference.
      Promise<StorageManager> storageManagerPromise =
         AbrUtils.getStorageManager(_view, amRef.getServerGuid(), true);

      // materialize turns a failure into a result object, so a storage manager that cannot be
      // reached yields null instead of a rejected promise.
      return storageManagerPromise
         .materialize()
         .thenCompose(remoteStorageManagerResult -> {
            if (!remoteStorageManagerResult.isSuccessful()) {
               return Promises.resolve(null);
            }
            StorageManager remoteStorageManager = remoteStorageManagerResult.getResult();
            FuturePromise<ManagedObjectReference> remoteManagerPromise = new FuturePromise<>();
            // The remote manager is looked up by the adapter's UUID and the remote array key. The
            // FuturePromise completes when that call returns.
            remoteStorageManager.findArrayManager(sraUuid, remoteArrayPairKey, remoteManagerPromise);
            return remoteManagerPromise.materialize().thenCompose(remoteManagerResult -> {
               if (remoteManagerResult.isSuccessful()) {
                  return Promises.resolve(remoteManagerResult.getResult());
               }
               LOGGER.trace(
                  "Peer array manager not found for the array manager [{}]",
                  amRef,
                  remoteManagerResult.getError()
               );
               // A failed lookup is logged only at trace level and then treated the same as having
               // no remote manager.
               return Promises.resolve(null);
            });
         });
   }

   /**
    * Returns a consumer instead of changing the pair here, so the caller decides when the fetched
    * names are applied.
    */
   private Promise<Consumer<ArrayPairData>> getRemoteManagerNameConsumer(
      ManagedObjectReference remoteManagerRef, String remoteArrayPairKey
   ) {
      return PCUtil
         .retrieveProperties(
            _view,
            remoteManagerRef,
            new String[]{"name", "arrayInfo"}
         )
         .thenApply(pcResult -> {
            String remoteManagerName = pcResult.tryGetProperty(remoteManagerRef, "name");
            ArrayInfo[] arrayInfos = pcResult.tryGetProperty(remoteManagerRef, "arrayInfo");
            return arrayPairData -> {
               // A remote manager without a name shows "- -", the same placeholder used when no
               // remote manager exists.
               if (remoteManagerName != null) {
                  arrayPairData.setRemoteArrayManagerName(remoteManagerName);
               } else {
                  arrayPairData.setRemoteArrayManagerName("- -");
               }

               // The remote pair name is the name of the remote array whose key matches, then its
               // key, and finally the requested key. If the remote manager reports no arrays, the
               // name is left as it was.
               if (ArrayUtils.isNotEmpty(arrayInfos)) {
                  arrayPairData.setRemoteArrayPairName(
                     Arrays.stream(arrayInfos).filter(
                        arrayInfo -> remoteArrayPairKey.equals(arrayInfo.key))
                        .map(arrayInfo -> arrayInfo.name != null ? arrayInfo.name : arrayInfo.key)
                        .findFirst()
                        .orElse(remoteArrayPairKey)
                  );
               }
            };
         });
   }

   /**
    * Builds a pair from a replicated pair object in the query result, with its keys read from the
    * same properties that createId joins.
    */
   private ArrayPairData getEnabledArrayPair(
      ManagedObjectReference replicatedPairMoRef,
      PcResult pcResult
   ) {
      ArrayPairData arrayPair = new ArrayPairData();
      arrayPair.setReplicatedArrayPairMoRef(new MoRefData(replicatedPairMoRef));
      arrayPair.setLocalArrayPairKey(
         pcResult.getProperty(replicatedPairMoRef, REPLICATED_ARRAY_PAIR.INFO_.KEY)
      );
      arrayPair.setRemoteArrayPairKey(
         pcResult.getProperty(replicatedPairMoRef, REPLICATED_ARRAY_PAIR.PEER_.ARRAY_ID)
      );

      ManagedObjectReference[] tasks = pcResult.getProperty(replicatedPairMoRef, "taskInProgress");
      boolean isDiscoverDevicesInProgress = false;
      // A null or empty task list leaves the discovery flag false.
      if (ArrayUtils.isNotEmpty(tasks)) {
         isDiscoverDevicesInProgress = Arrays.stream(tasks).anyMatch(
            taskRef -> {
               String taskInfoKey = pcResult.getProperty(taskRef, TASK.INFO_.KEY);
               return DISCOVER_DEVICES_TASK_KEY.equals(taskInfoKey)
                  || DISCOVER_LOCAL_DEVICES_TASK_KEY.equals(taskInfoKey);
            }
         );
      }
      arrayPair.setDiscoveringDevices(isDiscoverDevicesInProgress);
      arrayPair.setStretchedStorageSupported(
         pcResult.getProperty(replicatedPairMoRef, "stretchedStorageSupport")
      );

      return arrayPair;
   }
}
