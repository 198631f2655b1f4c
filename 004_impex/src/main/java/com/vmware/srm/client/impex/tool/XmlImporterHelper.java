/*
 * Runs the stages of an XML import against a pair of SRM servers and returns one Promise per
 * stage. Most stages build one importer for the local side and one for the remote side, told apart
 * by a boolean flag, and join the two promises with thenCombine into a Promise that yields null.
 * Server guids come from ImpexImportSrmContext or IContextUtil at call time and serve for log
 * messages and for finding root folders. Import stages log their start and success at debug level
 * and their failure at warn level.
 */
package com.vmware.srm.client.impex.tool;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.impex.importers.advancedSettings.SiteAdvancedSettingsImporter;
import com.vmware.srm.client.impex.importers.folders.groups.GroupFolderImporter;
import com.vmware.srm.client.impex.importers.folders.groups.GroupImporter;
import com.vmware.srm.client.impex.importers.folders.groups.vm.RecoveryLocationSettingsConverter;
import com.vmware.srm.client.impex.importers.folders.groups.vm.VmGroupImporter;
import com.vmware.srm.client.impex.importers.folders.plans.PlanFolderImporter;
import com.vmware.srm.client.impex.importers.folders.plans.PlanImporter;
import com.vmware.srm.client.impex.importers.folders.plans.PlanNetworkMappingsUpdater;
import com.vmware.srm.client.impex.importers.inventory.InventoryExtractor;
import com.vmware.srm.client.impex.importers.mappings.MappingsImporter;
import com.vmware.srm.client.impex.importers.placeholderDatastores.PlaceholderDatastoresImporter;
import com.vmware.srm.client.impex.importers.vmSettings.VmSettingsImporter;
import com.vmware.srm.client.impex.utils.GroupUtil;
import com.vmware.srm.client.impex.utils.IContextUtil;
import com.vmware.srm.client.impex.utils.MappingUtil;
import com.vmware.srm.client.impex.utils.PlanUtil;
import com.vmware.srm.client.topology.client.vmomi.pbm.SpbmService;
import com.vmware.vim.binding.dr.vvolProvider.DomainInfo;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmlImporterHelper {

   private static final Logger LOGGER = LoggerFactory.getLogger(XmlImporterHelper.class);

   public static Promise<Void> importMappings(InventoryExtractor.InventoryLookup inventory,
         Profile[] localProfiles, Profile[] remoteProfiles) {
      LOGGER.debug("Importing mappings started.");
      // Read once here; the log callbacks below look up each server guid from this wrapper only
      // when they fire.
      SrmServersDataWrapper serversData = ImpexImportSrmContext.get().getServersDataWrapper();

      // The boolean flag selects the side: true builds the local server's mappings and false the
      // remote's, while both importers receive the same inventory and both profile arrays.
      Promise<Void> localMappingsCreation =
            new MappingsImporter(inventory, localProfiles, remoteProfiles, true)
                  .create()
                  .onSuccess(unused -> LOGGER.debug(
                        "Importing mappings for server with guid '{}' is complete.",
                        serversData.getLocalPair().server().guid()))
                  .onError((error) -> LOGGER.warn(
                        "Error while importing mappings for server with guid '{}'.",
                        serversData.getLocalPair().server().guid(), error));

      // Created right after the local import without waiting on its result, so a failure on the
      // local side does not keep the remote import from being started.
      Promise<Void> remoteMappingsCreation =
            new MappingsImporter(inventory, localProfiles, remoteProfiles, false)
                  .create()
                  .onSuccess(unused -> LOGGER.debug(
                        "Importing mappings for server with guid '{}' is complete.",
                        serversData.getRemotePair().server().guid()))
                  .onError((error) -> LOGGER.warn(
                        "Error while importing mappings for server with guid '{}'.",
                        serversData.getRemotePair().server().guid(), error));

      // The combiner discards both results, so the caller gets a Promise<Void> joining both sides.
      return localMappingsCreation.thenCombine(remoteMappingsCreation, (unused1, unused2) -> null);
   }

   public static Promise<Void> importPlaceholders(InventoryExtractor.InventoryLookup inventory) {
      LOGGER.debug("Importing placeholder datastores started.");
      SrmServersDataWrapper serversData = ImpexImportSrmContext.get().getServersDataWrapper();
      // Guids are read eagerly here, unlike importMappings, so the log lines name the servers held
      // in the context at call time.
      String localGuid = serversData.getLocalPair().server().guid();
      String remoteGuid = serversData.getRemotePair().server().guid();

      // create(true) imports for the local server and create(false) for the remote one; each side
      // gets its own importer instance built on the same inventory.
      Promise<Void> localPdsPromise =
            new PlaceholderDatastoresImporter(inventory).create(true)
                  .onSuccess(unused -> LOGGER.debug(
                        "Importing placeholder datastores for server with guid '{}' is complete.",
                        localGuid))
                  .onError((error) -> LOGGER.warn(
                        "Error while importing placeholder datastores for server with guid '{}'.",
                        localGuid, error));
      Promise<Void> remotePdsPromise =
            new PlaceholderDatastoresImporter(inventory).create(false)
                  .onSuccess(unused -> LOGGER.debug(
                        "Importing placeholder datastores for server with guid '{}' is complete.",
                        remoteGuid))
                  .onError((error) -> LOGGER.warn(
                        "Error while importing placeholder datastores for server with guid '{}'.",
                        remoteGuid, error));

      return localPdsPromise.thenCombine(remotePdsPromise, (lUnused, rUnused) -> null);
   }

   /**
    * A single importer with no side flag handles advanced settings, so there is one promise and
    * nothing to combine.
    */
   public static Promise<Void> importAdvancedSettings() {
      SiteAdvancedSettingsImporter importer = new SiteAdvancedSettingsImporter();
      LOGGER.debug("Importing advanced settings started.");
      return importer.create()
            .onSuccess(unused -> LOGGER.debug("Importing advanced settings is complete."))
            .onError((error) -> LOGGER.warn(
                  "Error while importing advanced settings.", error));
   }

   public static Promise<GroupImporter.GroupsLookup> importProtectionGroups(
                                                              InventoryExtractor.InventoryLookup inventory,
                                                              DomainInfo[] localDomainInfos,
                                                              DomainInfo[] remoteDomainInfos) {
      // One converter is shared by the VM group importer and the folder importer, so both convert
      // recovery location settings against the same inventory.
      RecoveryLocationSettingsConverter rlsConverter
            = new RecoveryLocationSettingsConverter(inventory);
      VmGroupImporter vmPgImporter = new VmGroupImporter(inventory, rlsConverter,
            localDomainInfos, remoteDomainInfos);

      // The root folder is taken from the local SRM server only.
      ManagedObjectReference rootFolder =
            GroupUtil.getRootFolder(IContextUtil.getSrmServer(true).guid());
      LOGGER.debug("Starting import of protection group folders.");
      // Basic protection group info under the local root folder is fetched first; thenCompose
      // starts the folder import only once that result is available and passes it in.
      return GroupUtil.getBasicProtectionGroupInfo(IContextUtil.getSrmView(), rootFolder)
            .thenCompose(basicPgResult -> new GroupFolderImporter(rootFolder, basicPgResult,
                  vmPgImporter, rlsConverter, inventory).create())
            .onSuccess(done -> LOGGER.debug("Importing protection groups is complete."))
            .onError((error) -> LOGGER.warn("Error while importing protection groups.", error));
   }

   public static Promise<Void> importRecoveryPlans(InventoryExtractor.InventoryLookup inventory,
                                                   GroupImporter.GroupsLookup localGroups) {
      // Local plans are imported first against the given local groups; thenCombineCompose then
      // needs both that result and the peers GroupUtil resolves for those local groups before
      // running the remote pass with the peer groups.
      return importRecoveryPlans(inventory, localGroups, true)
            .thenCombineCompose(GroupUtil.getGroupsPeers(IContextUtil.getSrmView(), localGroups),
            (unused, peerGroups) -> importRecoveryPlans(inventory, peerGroups, false));
   }

   private static Promise<Void> importRecoveryPlans(InventoryExtractor.InventoryLookup inventory,
                                                   GroupImporter.GroupsLookup groupsLookup,
                                                    boolean local) {
      // The local flag decides which server's guid and root folder are used and which side the
      // importer and network mappings updater work for.
      PlanImporter planImporter = new PlanImporter(local, inventory, groupsLookup);
      String guid = IContextUtil.getSrmServer(local).guid();
      LOGGER.debug("Starting import of recovery plan folders for server with guid: '{}'.", guid);
      ManagedObjectReference rootFolder = PlanUtil.getRootFolder(guid);
      // The basic recovery plans under the root folder are loaded first and handed to both the
      // folder importer and the network mappings updater.
      return PlanUtil.getBasicRecoveryPlans(IContextUtil.getSrmView(), rootFolder)
            .thenCompose(basicRpsPcResult -> new PlanFolderImporter(rootFolder, basicRpsPcResult,
                  planImporter,
                  new PlanNetworkMappingsUpdater(local, inventory, basicRpsPcResult), local)
                  .create())
            .onSuccess(
                  done -> LOGGER.debug("Importing recovery plan folders is complete for server with guid: '{}'.",
                        guid))
            .onError((error) -> LOGGER.warn(
                  "Error while importing recovery plan folders for server with guid: '{}'.",
                  guid, error))
            .thenApply(unused -> null);
   }

   /**
    * The guid only labels the log messages; the profiles themselves come from the given SPBM
    * service.
    */
   public static Promise<Profile[]> getProfiles(SpbmService spbmService, String guid) {
      return MappingUtil.getProfiles(spbmService)
            .onSuccess(unused -> LOGGER.debug("Getting profiles for server with guid '{}'.",
                  guid))
            .onError(error ->  LOGGER.warn("Error while getting profiles for server with"
                        + " guid '{}'.",
                  guid, error));
   }

   public static Promise<DomainInfo[]> getFaultDomains(boolean local) {
      // The guid is looked up again from IContextUtil inside each callback instead of being
      // captured beforehand.
      return GroupUtil.getDomainInfos(local)
            .onSuccess(unused -> LOGGER.debug("Getting fault domains for server with guid '{}'.",
                  IContextUtil.getSrmServer(local).guid()))
            .onError(error -> LOGGER.warn("Error while getting fault domains for server "
                        + "with guid '{}'.",
                  IContextUtil.getSrmServer(local).guid(), error));
   }

   public static Promise<Void> createVmSettings(InventoryExtractor.InventoryLookup inventory) {
      LOGGER.debug("Starting import of VM settings.");

      // Both side imports are started before they are combined, and the combined promise yields
      // null.
      Promise<Void> localImport = createVmSettings(inventory, true);
      Promise<Void> remoteImport = createVmSettings(inventory, false);

      return localImport.thenCombine(remoteImport, (localUnused, remoteUnused) -> null);
   }

   private static Promise<Void> createVmSettings(InventoryExtractor.InventoryLookup inventory, boolean local) {
      ImpexImportSrmContext context = ImpexImportSrmContext.get();
      SrmServersDataWrapper serversData = context.getServersDataWrapper();

      // The guid is used for logging only; the importer itself gets just the side flag and the
      // inventory.
      String guid = local
            ? serversData.getLocalPair().server().guid()
            : serversData.getRemotePair().server().guid();

      LOGGER.debug("Starting import of VM settings for server with guid '{}'.", guid);

      return new VmSettingsImporter(local, inventory).create()
            .onSuccess(
                  done -> LOGGER.debug("Importing VM settings for server with guid '{}' is complete.",
                        guid))
            .onError(error -> LOGGER.warn(
                  "Error while importing VM settings for server with guid '{}': '{}'.",
                  guid, error.getMessage()))
            .materialize()
            .thenApply(unused-> null);
   }
}
