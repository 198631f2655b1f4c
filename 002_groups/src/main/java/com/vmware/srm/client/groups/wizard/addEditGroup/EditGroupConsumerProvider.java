package com.vmware.srm.client.groups.wizard.addEditGroup;

import com.vmware.dr.client.shared.data.groups.ReplicationType;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.groups.util.ReplicationUtil;
import com.vmware.srm.client.groups.wizard.addEditGroup.data.BaseGroupInfoData;
import com.vmware.srm.client.groups.wizard.addEditGroup.data.EditGroupInfoData;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.commonData.StringDrData;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.storageProvider.GroupProtectionDetails;
import com.vmware.vim.binding.dr.vvolProvider.GroupDetails;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.constants.dr.FOLDER;

import java.util.Collection;
import java.util.function.Consumer;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides consumers for fetching protection group information that is needed for protection group
 * edit wizard.
 */
class EditGroupConsumerProvider {

   private static final Logger LOGGER = LoggerFactory
      .getLogger(EditGroupConsumerProvider.class);

   /**
    * Only the replication provider is read when working out the replication type.
    */
   private static final String[] GROUP_PROPERTIES = {"provider"};

   /**
    * Returns consumer returning actual group folder id and its name.
    *
    * @param group
    *       protection group MoRef
    * @param view
    *       SRM server view
    * @param context
    *       SRM request context
    * @return
    *       consumer which sets group folder information
    */
   static Promise<Consumer<? extends BaseGroupInfoData>> getLocationFromGroup(
      ManagedObjectReference group, SrmServersView view, SrmRequestContext context) {

      // Collection starts at the group and follows parentEntity. Only DrFolder objects report the
      // peer-folder property, so the parent folder appears among the returned morefs.
      ObjectSpecBuilder objSpec = new ObjectSpecBuilder(group, true);
      objSpec.traverseTo("parentEntity");
      PropertyCollector.FilterSpec spec = PCUtil.createFilterSpec(objSpec.build(),
         new PropertyCollector.PropertySpec[]{PCUtil.createPropertySpec("DrFolder", new String[]{
            FOLDER.PEER_.FOLDER
         })});
      return PCUtil.retrieveProperties(view, new PropertyCollector.FilterSpec[]{spec})
         .thenCompose(pcResult -> {
            Collection<ManagedObjectReference> moRefs = pcResult.getMoRefs();
            // With no parent folder the chain does not fail. It continues with null, so the
            // location lookup below receives a null folder moref.
            if (moRefs.isEmpty()) {
               LOGGER.error("Parent folder for protection group [{}] is null", group);
               // Continue with a null parent folder
               return Promises.resolve(null);
            } else {
               // Only the first returned moref is taken as the parent folder.
               ManagedObjectReference parentFolder = moRefs.iterator().next();
               ManagedObjectReference peerFolder = (ManagedObjectReference) pcResult
                  .getProperty(parentFolder, FOLDER.PEER_.FOLDER);
               // The parent folder may belong to either site's server, so the one on the local
               // vCenter is chosen between it and its peer.
               return getLocalFolder(parentFolder, peerFolder, view);
            }
         })
         .thenCompose(folderRef -> locationInformationPromise(folderRef, context));
   }

   /**
    * Returns type of replication provider, used by protection group.
    *
    * @param view
    *       SRM server view
    * @param protectedSiteGroup
    *       Protection group MoRef
    * @return
    *       replication type of the protection group
    */
   static Promise<ReplicationType> getReplicationType(SrmServersView view,
         ManagedObjectReference protectedSiteGroup) {

      // Storage profile groups are recognised by moref type alone, with no property fetch.
      if ("DrReplicationStorageProfileProtectionGroup".equals(protectedSiteGroup.getType())) {
         return Promises.resolve(ReplicationType.Sp);
      }
      return PCUtil.retrieveProperties(view, protectedSiteGroup, GROUP_PROPERTIES)
            .thenApply(groupProperties -> {
               ManagedObjectReference replicationProvider = (ManagedObjectReference)
                     groupProperties
                           .getProperty(protectedSiteGroup, "provider");
               // All other groups take their type from their provider moref.
               return ReplicationUtil.getReplicationType(replicationProvider);
            });
   }

   /**
    * Returns consumer which sets certain replication type on the result.
    *
    * @param type
    *       replication type
    * @return
    *       consumer that sets given replication type to group info
    */
   static Consumer<? extends BaseGroupInfoData> getReplicationType(ReplicationType type) {
      // The consumer only accepts EditGroupInfoData, although it is returned as Consumer<? extends
      // BaseGroupInfoData>. Callers must apply it to edit specs.
      return new Consumer<EditGroupInfoData>() {
         @Override
         public void accept(EditGroupInfoData spec) {
            spec.setReplicationType(type);
         }
      };
   }

   /**
    * Returns consumer that fetches HMS data, required by wizard.
    *
    * @param view
    *       SRM server view
    * @param localGroup
    *       local protection group moref
    * @param type
    *       replication type
    * @return
    *       consumer which sets HMS info
    */
   static Promise<Consumer<BaseGroupInfoData>> getHmsInfo(SrmServersView view,
         ManagedObjectReference localGroup, ReplicationType type) {

      // HMS data is fetched only for Hbr. Other types get the empty consumer, so callers can
      // combine results the same way for every type.
      if (type != ReplicationType.Hbr) {
         return Promises.resolve(GeneralConsumerProvider.EMPTY_CONSUMER);
      }

      return GeneralConsumerProvider.getHmsInfo(view, localGroup);
   }

   /**
    * Returns consumer which fetches arrayPair moref (for array replication) or domainId string
    * (for VVol).
    *
    * @param view
    *              SRM server view
    * @param protectedSiteGroup
    *              protected site group
    * @param type
    *              type of replication regarding which information we have to fetch
    * @return
    *              Arraypair/domainId consumer
    */
   static Promise<Consumer<? extends BaseGroupInfoData>> getProviderInfo(SrmServersView view,
         ManagedObjectReference protectedSiteGroup, ReplicationType type) {

      // Only Abr and Vvol groups have provider details to read. Every other type gets the empty
      // consumer without a property fetch.
      if (type != ReplicationType.Abr && type != ReplicationType.Vvol) {
         return Promises.resolve(GeneralConsumerProvider.EMPTY_CONSUMER);
      }

      return PCUtil.retrieveProperty(view, protectedSiteGroup,
            "providerDetails")
            .thenApply(providerDetails -> (EditGroupInfoData spec) -> {
                  if (type == ReplicationType.Abr) {
                     spec.setArrayPair(new MoRefData(((GroupProtectionDetails) providerDetails)
                        .array));
                  } else {
                     GroupDetails groupDetails = (GroupDetails) providerDetails;
                     // A domain set on the group details wins over the fallback below.
                     if (groupDetails.domain != null) {
                        spec.setDomainId(groupDetails.domain);
                        return;
                     }
                     // Without a domain, use the fault domain of the first unprotected VM's
                     // replication group, if there is one.
                     if (ArrayUtils.isNotEmpty(groupDetails.unprotectedVms)
                        && ArrayUtils.isNotEmpty(groupDetails.unprotectedVms[0].replicationGroups)) {
                        // If there is neither a domain nor a replication group on the first
                        // unprotected VM, the domain id stays unset.
                        spec.setDomainId(groupDetails.unprotectedVms[0].replicationGroups[0]
                           .replicationGroup.faultDomainId);
                     }
                  }
               });
   }

   /**
    * Choose which folder value to pick for local. If the {@code folder} is local, it will be
    * returned as local. Else - {@code peerFolder} will be returned.
    *
    * @param folder
    *       one of the folders
    * @param peerFolder
    *       second folder
    * @param view
    *       SRM server view
    * @return
    *       returns actual site's folder
    */
   private static Promise<ManagedObjectReference> getLocalFolder(
         ManagedObjectReference folder, ManagedObjectReference peerFolder,
         SrmServersView view) {

      LOGGER.trace("Choosing the local folder between folder [{}] and peer folder [{}]",
            folder, peerFolder);

      // Only folder is checked for locality. When it is not local, peerFolder is returned without
      // being checked.
      return isFolderLocal(view, folder)
            .thenApply(isLocal -> isLocal ? folder : peerFolder);
   }

   /**
    * Returns {@code true} if the folder's moref belongs to local SRM server.
    *
    * @param view
    *       SRM server view
    * @param folderMoRef
    *       folder
    * @return
    *       isLocal
    */
   private static Promise<Boolean> isFolderLocal(
         SrmServersView view, ManagedObjectReference folderMoRef) {

      // Locality is decided by the server GUID in the moref: the SRM server owning that GUID is
      // looked up, and its vCenter is asked whether it is local.
      return view.getSrmBy(folderMoRef.getServerGuid())
            .thenApply(srmServer -> srmServer.vc().isLocal());
   }

   /**
    * Returns consumer setting folder moref and name.
    *
    * @param folderRef
    *       protection group folder moref
    * @param context
    *       SRM request context
    * @return
    *       consumer which sets folder id and name
    */
   private static Promise<Consumer<EditGroupInfoData>> locationInformationPromise(
         ManagedObjectReference folderRef, SrmRequestContext context) {
      // The folder name comes from the getSrmObjectName request. Its reply is read as
      // StringDrData, and the folder ref and name are set together.
      return context.dispatch("getSrmObjectName", new MoRefData(folderRef))
            .thenApply(locationName -> new Consumer<EditGroupInfoData>() {
               @Override
               public void accept(EditGroupInfoData spec) {
                  spec.setLocationRef(new MoRefData(folderRef));
                  spec.setLocationName(((StringDrData) locationName).getValue());
               }
            });
   }
}
