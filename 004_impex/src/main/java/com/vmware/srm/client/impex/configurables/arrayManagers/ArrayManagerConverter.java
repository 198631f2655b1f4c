/*
 * Queries and converts a storage manager's array managers. getFilterSpec builds a single property
 * collector request. It starts at the storage manager, follows arrayManager, and from each manager
 * follows arrayPair and adapter, asking for the listed properties at every step. fromVmodl reads
 * that PcResult and builds one IeArrayManager per reference. For each manager, setBasicSettings
 * and StorageAdapterConverter fill the name and adapter, ArrayPairConverter fills the pairs, and
 * ConnectionSpecConverter fills the connection specs. connectionSpecToVmodl goes the other way,
 * turning exported specs back into AdapterConnectionSpec with the given credentials.
 */
package com.vmware.srm.client.impex.configurables.arrayManagers;

import com.vmware.srm.client.impex.configurables.ConfigurableConverter;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.vim.binding.dr.storage.AdapterConnectionSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.constants.dr.storage.REPLICATED_ARRAY_PAIR;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArrayManagerConverter implements ConfigurableConverter {

   private static final Logger LOGGER = LoggerFactory.getLogger(ArrayManagerConverter.class);
   
   /**
    * Each PropertySpec names a managed type and the properties to fetch from it. The traversals
    * determine which objects the collector reaches, so a property requested for a type that is
    * never reached is not returned.
    */
   public static PropertyCollector.FilterSpec getFilterSpec(ManagedObjectReference storageManager) {

      PropertyCollector.PropertySpec storageManagerSpec =
            PCUtil.createPropertySpec("DrStorageStorageManager", new String[] { "arrayManager" });

      PropertyCollector.PropertySpec arrayManagerSpec =
            PCUtil.createPropertySpec("DrStorageArrayManager",
                  new String[] { "name", "arrayPair", "adapter", "connectionSpec" });

      PropertyCollector.PropertySpec adapterSpec =
            PCUtil.createPropertySpec("DrStorageStorageAdapter",
                  new String[] { "info", "arrayModel", "replicationSoftware" });

      PropertyCollector.PropertySpec arrayPairSpec =
            PCUtil.createPropertySpec("DrStorageReplicatedArrayPair",
                  new String[] {REPLICATED_ARRAY_PAIR.INFO_.KEY, REPLICATED_ARRAY_PAIR.PEER_.ARRAY_ID});

      // The traversal to arrayManager is rooted at the given storage manager. The two calls below
      // branch from each array manager it reaches.
      ObjectSpecBuilder specBuilder = new ObjectSpecBuilder(storageManager);
      ObjectSpecBuilder.TraversalSpecBuilder rootTraversal =
            specBuilder.traverseTo("arrayManager");
      rootTraversal.traverseTo("DrStorageArrayManager", "arrayPair");
      rootTraversal.traverseTo("DrStorageArrayManager", "adapter");

      return new PropertyCollector.FilterSpec(
            new PropertyCollector.PropertySpec[] { storageManagerSpec, arrayManagerSpec, adapterSpec, arrayPairSpec },
            new PropertyCollector.ObjectSpec[] { specBuilder.build() }, true);
   }

   /**
    * Returns an empty list when the result is null or the storage manager has no arrayManager
    * references. Otherwise it returns one record per reference, in order, and every record gets
    * the same local flag.
    */
   public static List<IeArrayManager> fromVmodl(ManagedObjectReference storageManager,
         PcResult pcResult, boolean local) {
      if (pcResult == null) {
         return Collections.emptyList();
      }

      ManagedObjectReference[] arrayManagers =
            (ManagedObjectReference[]) pcResult.getProperty(storageManager, "arrayManager");
      if (ArrayUtils.isEmpty(arrayManagers)) {
         return Collections.emptyList();
      }

      return Arrays.stream(arrayManagers)
            .map(arrayManager -> convertArrayManager(arrayManager, pcResult, local))
            .collect(Collectors.toList());
   }

   /**
    * The same username and password go into every spec. A null array returns null rather than an
    * empty array, and an empty array returns an empty one. Null address or opaque arrays stay null
    * through KeyValueConverter.toVmodl.
    */
   public static AdapterConnectionSpec[] connectionSpecToVmodl(IeConnectionSpec[] ieConnectionSpecs, String username, String password, String amName) {
      if (ieConnectionSpecs == null) {
         LOGGER.debug("IeConnectionSpecs are null for AM: {}.", amName);
         return null;
      }

      return Arrays.stream(ieConnectionSpecs)
            .map(spec -> new AdapterConnectionSpec(spec.getKey(),
                  KeyValueConverter.toVmodl(spec.getAddress()),
                  username, password, KeyValueConverter.toVmodl(spec.getOpaque())))
            .toArray(AdapterConnectionSpec[]::new);
   }

   private static IeArrayManager convertArrayManager(ManagedObjectReference arrayManager,
         PcResult pcResult, boolean local) {
      IeArrayManager ieArrayManager = new IeArrayManager();
      if (pcResult == null) {
         return ieArrayManager;
      }

      setBasicSettings(ieArrayManager, arrayManager, pcResult);

      ManagedObjectReference[] arrayPairs =
            (ManagedObjectReference[]) pcResult.getProperty(arrayManager, "arrayPair");
      // A missing or empty arrayPair property gives an empty list.
      ieArrayManager.setArrayPairs(ArrayPairConverter.fromVmodl(arrayPairs, pcResult));

      // A missing or empty connectionSpec property gives an empty array, not null.
      AdapterConnectionSpec[] specs = (AdapterConnectionSpec[]) pcResult.getProperty(arrayManager, "connectionSpec");
      ieArrayManager.setConnectionSpec(ConnectionSpecConverter.fromVmodl(specs));
      ieArrayManager.setLocal(local);
      return ieArrayManager;
   }

   /**
    * Fills the name and storage adapter. StorageAdapterConverter reads the adapter's info property
    * and uses it directly, so the adapter and its info must be in the result.
    */
   private static void setBasicSettings(IeArrayManager ieArrayManager,
         ManagedObjectReference arrayManager, PcResult pcResult) {
      String name = (String) pcResult.getProperty(arrayManager, "name");
      ieArrayManager.setName(name);

      ManagedObjectReference adapter =
            (ManagedObjectReference) pcResult.getProperty(arrayManager, "adapter");

      IeStorageAdapter ieStorageAdapter = StorageAdapterConverter.fromVmodl(adapter, pcResult);
      ieArrayManager.setStorageAdapter(ieStorageAdapter);
   }
}
