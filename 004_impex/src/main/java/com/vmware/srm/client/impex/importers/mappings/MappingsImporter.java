/*
 * Creates the inventory mappings (folder, resource pool, storage profile, network and test
 * network) for one SRM site from the imported configuration. The constructor copies the mapping
 * set whose local flag matches `_local` out of the import context. `create` then resolves that
 * side's SRM pair and asks its remote-site stub for the inventory mapper. It starts every mapping
 * kind against that mapper in parallel, except test networks, which wait for network mappings.
 * Each failure is logged and added to the shared import context's error list.
 */
package com.vmware.srm.client.impex.importers.mappings;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.impex.configurables.mappings.FolderMappingsConverter;
import com.vmware.srm.client.impex.configurables.mappings.IeFolderMapping;
import com.vmware.srm.client.impex.configurables.mappings.IeMappings;
import com.vmware.srm.client.impex.configurables.mappings.IeNetworkMapping;
import com.vmware.srm.client.impex.configurables.mappings.IeResourceMapping;
import com.vmware.srm.client.impex.configurables.mappings.IeStorageProfileMapping;
import com.vmware.srm.client.impex.configurables.mappings.IeTestNetworkMapping;
import com.vmware.srm.client.impex.configurables.mappings.InventoryTestNetworkMappingConverter;
import com.vmware.srm.client.impex.configurables.mappings.ResourcePoolMappingsConverter;
import com.vmware.srm.client.impex.configurables.mappings.StorageProfileMappingsConverter;
import com.vmware.srm.client.impex.importers.inventory.InventoryExtractor;
import com.vmware.srm.client.impex.tool.ImpexImportSrmContext;
import com.vmware.srm.client.impex.utils.IContextUtil;
import com.vmware.srm.client.impex.utils.ImpexL10N;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmPairSetup;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.vim.binding.dr.InventoryMapper;
import com.vmware.vim.binding.dr.InventoryMapperBase;
import com.vmware.vim.binding.dr.site.RemoteSite;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *    Creates the inventory mappings of one site from the imported configuration.
 */
public class MappingsImporter {

   private static final Logger LOGGER =
      LoggerFactory.getLogger(MappingsImporter.class);

   /**
    * Picks the local or remote pair and the matching mapping set. It is negated for
    * `NetworkMappingsImporter` and for the second vCenter guid in storage profile mapping.
    */
   private final boolean _local;
   private final InventoryExtractor.InventoryLookup _inventory;
   /**
    * Profiles of both sites are kept so that `createStorageProfileMappings` can order them as
    * source and target according to `_local`.
    */
   private final Profile[] _localProfiles;
   private final Profile[] _remoteProfiles;

   // mappings
   private IeNetworkMapping[] _networkMappings;
   /**
    * These arrays stay null when no imported mapping set matches `_local`. Each create method then
    * resolves with null without calling the server.
    */
   private IeFolderMapping[] _folderMappings;
   private IeResourceMapping[] _resourceMappings;
   private IeStorageProfileMapping[] _storageProfileMappings;
   private IeTestNetworkMapping[] _testNetworkMappings;


   /**
    * The mapping arrays are read from `ImpexImportSrmContext` here, so the context's configurables
    * must be loaded before construction.
    */
   public MappingsImporter(
      InventoryExtractor.InventoryLookup inventory, Profile[] localProfiles, Profile[] remoteProfiles, boolean local) {
      _inventory = inventory;
      _localProfiles = localProfiles;
      _remoteProfiles = remoteProfiles;
      _local = local;
      initIeMappings();
   }

   /**
    * Resolves once all five mapping kinds have settled. The inventory mapper reference comes
    * asynchronously from the remote-site stub and is turned into a stub on the same server
    * service. A failure to get the mapper is logged with the vCenter guid and recorded as an
    * import error.
    */
   public Promise<Void> create() {
      LOGGER.info("MappingsImporter::create");
      SrmPairSetup pairSetup = _local
         ? (SrmPairSetup) ImpexImportSrmContext.get().getServersDataWrapper().getLocalPair()
         : (SrmPairSetup) ImpexImportSrmContext.get().getServersDataWrapper().getRemotePair();
      SrmServer server = pairSetup.server();
      RemoteSite remoteSite = server.service()
         .createStub(pairSetup.pairServerVmomiRef());

      FuturePromise<ManagedObjectReference> mapperMoRefPromise = new FuturePromise<>();
      remoteSite.getInventoryMapper(mapperMoRefPromise);
      return mapperMoRefPromise
         .onError( error -> {
            String message = ImpexL10N.localize("mappings.inventoryMapper", server.vc().guid());
            LOGGER.warn(message, error);
            ImpexImportSrmContext.get().addError(message, error);
         })
         .thenCompose( mapperMoRef -> {
            InventoryMapper mapper = server.service()
               .createStub(mapperMoRef);
            // Network mappings get their own importer. It also adds IP customization rules, and
            // its failure is recorded before the test network step depends on it.
            Promise<Void> networkResult = new NetworkMappingsImporter(
               !_local, mapper, _networkMappings, _inventory)
               .create()
               .onError(error -> {
                  LOGGER.warn("Network mapping creation failed - skipping test network mapping creation.", error);
                  ImpexImportSrmContext
                     .get()
                     .addError(ImpexL10N.localize("mappings.network"), error);
               });

            List<Promise<Void>> results = new ArrayList<>();
            results.add(createFolderMappings(_folderMappings, mapper));
            results.add(createResourceMappings(_resourceMappings, mapper));
            results.add(createStorageProfileMappings(mapper));
            // Test network mappings start only after network mappings complete. If those fail, the
            // step is skipped, as the network error handler logs.
            results.add(networkResult.thenCompose(result -> createTestNetworkMappings(_testNetworkMappings, mapper)));

            // The promises are combined into one, and the result is mapped to null so callers get
            // a `Promise<Void>`.
            return Promises
               .allWithException(results.toArray(new Promise[results.size()]))
               .thenApply(unused -> null);
         });
   }

   /**
    * Only the first mapping set whose `isLocal()` equals `_local` is used, and any later match is
    * ignored. With no match, every mapping field is left null.
    */
   private void initIeMappings() {
      IeMappings ieMappings = ImpexImportSrmContext
         .get()
         .getConfigurablesWrapper()
         .getMappings()
         .stream()
         .filter(mapping -> mapping.isLocal() == _local)
         .findFirst()
         .orElse(null);
      if (ieMappings != null) {
         _networkMappings = ieMappings.getNetworks();
         _folderMappings = ieMappings.getFolders();
         _resourceMappings = ieMappings.getResources();
         _storageProfileMappings = ieMappings.getStorageProfiles();
         _testNetworkMappings = ieMappings.getTestNetworks();
      }
   }

   private Promise<Void> createFolderMappings(IeFolderMapping[] ieMappings, InventoryMapper mapper) {
      if (ieMappings == null) {
         LOGGER.debug("No folder mappings found for mapper with guid '{}'.",
            mapper._getRef().getServerGuid());
         return Promises.resolve(null);
      }

      // The converter resolves the imported entries against the inventory lookup. A null or empty
      // result skips the server call, so nothing is sent for an empty batch.
      InventoryMapperBase.FolderMapping[] toCreate = FolderMappingsConverter.toVmodl(ieMappings, _inventory);
      if (ArrayUtils.isEmpty(toCreate)) {
         LOGGER.info("No folder mappings added.");
         return Promises.resolve(null);
      }

      // The callback promise is handed to the vmodl call. The success and error handlers only log
      // and record. The promise itself is returned, so its outcome reaches the combined promise in
      // `create`.
      final FuturePromise<Void> result = new FuturePromise<>();
      mapper.addFolderMappings(toCreate, result);
      result
         .onSuccess(done -> LOGGER.info("Folder mappings were created successfully."))
         .onError(error -> {
            String message = ImpexL10N.localize("mappings.folder");
            LOGGER.warn(message, error);
            ImpexImportSrmContext
               .get()
               .addError(message, error);
         });
      return result;
   }

   private Promise<Void> createResourceMappings(IeResourceMapping[] ieMappings, InventoryMapper mapper) {
      if (ieMappings == null) {
         LOGGER.debug("No resource mappings found for mapper with guid: '{}'.",
            mapper._getRef().getServerGuid());
         return Promises.resolve(null);
      }

      InventoryMapperBase.ResourcePoolMapping[] toCreate = ResourcePoolMappingsConverter.toVmodl(ieMappings, _inventory);
      if (ArrayUtils.isEmpty(toCreate)) {
         LOGGER.debug("No resource pool mappings added.");
         return Promises.resolve(null);
      }

      final FuturePromise<Void> result = new FuturePromise<>();
      mapper.addResourcePoolMappings(toCreate, result);
      result
         .onSuccess(done -> LOGGER.info("Resource pool mappings were created successfully."))
         .onError(error -> {
            String message = ImpexL10N.localize("mappings.resource");
            LOGGER.warn(message, error);
            ImpexImportSrmContext
               .get()
               .addError(message, error);
         });
      return result;
   }

   private Promise<Void> createStorageProfileMappings(InventoryMapper mapper) {
      IeStorageProfileMapping[] ieMappings = _storageProfileMappings;
      if (ieMappings == null) {
         LOGGER.debug("No storage profile mappings found for mapper with guid '{}'.",
            mapper._getRef().getServerGuid());
         return Promises.resolve(null);
      }
      // Source and target are chosen by `_local`. For example, with `_local` false the first guid
      // is the remote SRM server's vCenter, the second is the local one, and the profile arrays
      // are passed as remote then local.
      SrmServer server = IContextUtil.getSrmServer(_local);
      InventoryMapperBase.StorageProfileMapping[] toCreate = StorageProfileMappingsConverter.toVmodl(
         ieMappings, server.vc().guid(), IContextUtil.getSrmServer(!_local).vc().guid(), _local ? _localProfiles : _remoteProfiles, _local ? _remoteProfiles : _localProfiles);
      if (ArrayUtils.isEmpty(toCreate)) {
         LOGGER.debug("No storage profile mappings added.");
         return Promises.resolve(null);
      }

      final FuturePromise<Void> result = new FuturePromise<>();
      mapper.addStorageProfileMappings(toCreate, result);
      result
         .onSuccess(done -> LOGGER.info(
            "Storage profile mappings were created successfully for server with guid '{}'.",
            server.guid()))
         .onError(error -> {
               LOGGER.warn("Failed to create storage profile mappings for server with guid '{}'.",
                  server.guid(), error);
               ImpexImportSrmContext
                  .get()
                  .addError(ImpexL10N.localize("mappings.storageProfile"), error);
         });
      return result;
   }

   /**
    * Same pattern as folder and resource pool mappings. It is reached only through the network
    * step's `thenCompose`.
    */
   private Promise<Void> createTestNetworkMappings(IeTestNetworkMapping[] ieMappings, InventoryMapper mapper) {
      if (ieMappings == null) {
         LOGGER.debug("No test network mappings found for mapper with guid '{}'.",
            mapper._getRef().getServerGuid());
         return Promises.resolve(null);
      }

      InventoryMapperBase.TestNetworkMapping[] toCreate = InventoryTestNetworkMappingConverter.toVmodl(ieMappings, _inventory);
      if (ArrayUtils.isEmpty(toCreate)) {
         LOGGER.debug("No test network mappings added.");
         return Promises.resolve(null);
      }
      final FuturePromise<Void> result = new FuturePromise<>();
      mapper.addTestNetworkMappings(toCreate, result);
      result
         .onSuccess(done -> LOGGER.info("Test network mappings were created successfully."))
         .onError(error -> {
            String message = ImpexL10N.localize("mappings.testNetwork");
            LOGGER.warn(message, error);
            ImpexImportSrmContext
               .get()
               .addError(message, error);
         });
      return result;
   }

}
