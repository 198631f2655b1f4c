/*
 * Answers a request for one protection group's editable details by building an EditGroupInfoData.
 * A first property collector query reads the group's state, peer group, name and description. The
 * SRM server that owns the group's server guid then decides which of the group and its peer is
 * local, and the state decides which one is on the protected site. Several independent lookups
 * each resolve to a consumer, and these consumers are folded one by one onto the same spec object,
 * which is then returned.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup;

import com.vmware.dr.client.shared.data.groups.ReplicationType;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.Publisher;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.srm.client.groups.wizard.addEditGroup.data.BaseGroupInfoData;
import com.vmware.srm.client.groups.wizard.addEditGroup.data.EditGroupInfoData;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.utils.ProtectionGroupUtil;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.constants.dr.replication.PROTECTION_GROUP;
import com.vmware.vim.constants.dr.replication.VM_PROTECTION_GROUP;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Defines the group info data request handler.
 * The returned spec holds the name and description of the group and whether
 * the protected site is the local one. It is filled with the names and morefs
 * of the local and remote sites, the location of the group, its replication type,
 * the HMS info of the sites and the provider info of the group.
 */
@DrInputType(MoRefData.class)
public class GroupInfoDataHandler implements SrmRequestHandler {
   private static final Logger LOGGER = LoggerFactory
         .getLogger(GroupInfoDataHandler.class);

   /**
    * Casts the input to MoRefData, matching the DrInputType declared on the class; any other input
    * type fails with a ClassCastException before any query is made.
    */
   @Override
   public Promise<? extends DrData> handle(
         DrData input, SrmRequestContext context) {
      final MoRefData group = (MoRefData) input;
      return getEditGroupTypeSpec(group, context);
   }

   private Promise<EditGroupInfoData> getEditGroupTypeSpec(
         ManagedObjectReference group, SrmRequestContext context) {
      LOGGER.trace("Creating edit protection group spec for [{}]", group);
      final SrmServersView view = (SrmServersView) context.view();
      // Reads all four properties in one round trip. The state and peer must be known first,
      // because they choose which group reference each later lookup uses.
      Promise<PcResult> pcResultPromise = PCUtil.retrieveProperties(
            view,
            group,
            "state",
            VM_PROTECTION_GROUP.PEER_.GROUP,
            PROTECTION_GROUP.BASIC_SETTINGS_.NAME,
            PROTECTION_GROUP.BASIC_SETTINGS_.DESCRIPTION);
      return pcResultPromise
            .thenCompose(pcResult -> {
               ManagedObjectReference peer = (ManagedObjectReference)pcResult
                     .getProperty(group, VM_PROTECTION_GROUP.PEER_.GROUP);
               ProtectionGroup.State state = (ProtectionGroup.State) pcResult
                     .getProperty(group, "state");
               String name = (String) pcResult
                     .getProperty(group, PROTECTION_GROUP.BASIC_SETTINGS_.NAME);
               String description = (String) pcResult.getProperty(group,
                     PROTECTION_GROUP.BASIC_SETTINGS_.DESCRIPTION);
               // Looks up the SRM server by the group's server guid; its vCenter's isLocal flag
               // tells whether the group itself sits on the local side.
               return view.getSrmBy(group.getServerGuid())
                     .thenCompose(srmServer ->
                           constructGroupSpec(
                                 group,
                                 view,
                                 context,
                                 peer,
                                 state,
                                 name,
                                 description,
                                 srmServer));
            });
   }

   private Promise<EditGroupInfoData> constructGroupSpec(
         ManagedObjectReference group,
         SrmServersView view,
         SrmRequestContext context,
         ManagedObjectReference peer,
         ProtectionGroup.State state,
         String name,
         String description,
         SrmServer srmServer) {
      // Local-side reference: the group when its SRM server's vCenter is local, otherwise its
      // peer. Site names, site refs, location and HMS info are all keyed off this reference.
      ManagedObjectReference localGroup =
            srmServer.vc().isLocal() ? group : peer;
      // Protected-side reference, chosen from the state; the replication type and provider info
      // are read from this one.
      ManagedObjectReference protectedSiteGroup =
            ProtectionGroupUtil.isProtectionGroupInProtectedSiteState(state) ? group : peer;
      final EditGroupInfoData spec = new EditGroupInfoData();
      // Example: a group on a local vCenter (localGroup = group) in protected-site state
      // (protectedSiteGroup = group) gives true. The same group in any other state picks the peer
      // as protected, which gives false whenever the peer differs from the group.
      spec.setProtectedSiteLocal(protectedSiteGroup.equals(localGroup));
      spec.setName(name);
      spec.setDescription(description);
      final Promise<Consumer<BaseGroupInfoData>> nameConsumerPromise =
            GeneralConsumerProvider.getSiteNames(localGroup, view);
      final Promise<Consumer<BaseGroupInfoData>> siteConsumerPromise =
            GeneralConsumerProvider.getSiteRefs(localGroup, view);
      final Promise<Consumer<? extends BaseGroupInfoData>> locationPromise =
            EditGroupConsumerProvider.getLocationFromGroup(localGroup, view, context);
      // The replication type is fetched once and shared by the three promises that depend on it,
      // so its query is not repeated.
      final Promise<ReplicationType> groupReplicationTypePromise =
            EditGroupConsumerProvider.getReplicationType(view, protectedSiteGroup);
      final Promise<Consumer<? extends BaseGroupInfoData>> groupTypeConsumer =
            groupReplicationTypePromise
               .thenApply(EditGroupConsumerProvider::getReplicationType);
      final Promise<Consumer<? extends BaseGroupInfoData>> hmsInfoConsumerPromise =
            groupReplicationTypePromise
               .thenCompose(type -> EditGroupConsumerProvider
                              .getHmsInfo(view, localGroup, type));
      final Promise<Consumer<? extends BaseGroupInfoData>> arrayPairsConsumerPromise =
            groupReplicationTypePromise
            .thenCompose(replicationType ->
                  EditGroupConsumerProvider.getProviderInfo(
                        view,
                        protectedSiteGroup,
                        replicationType));
      // Starts from the partly filled spec and applies each resolved consumer to it. Every
      // consumer mutates the same object, so the reducer returns it unchanged as the accumulator.
      // The array cast is unchecked because the promises carry differently bounded consumer types.
      return Streams.from((Publisher<Consumer>[]) new Publisher[]{nameConsumerPromise, siteConsumerPromise,
            locationPromise, groupTypeConsumer,
            hmsInfoConsumerPromise, arrayPairsConsumerPromise})
         .reduce(spec, (data, consumer) -> {
            // The wildcard-typed consumers cannot take the spec directly, so each is assigned
            // through the raw type to a Consumer of BaseGroupInfoData. This compiles only with an
            // unchecked warning and relies on every consumer accepting an EditGroupInfoData.
            Consumer<BaseGroupInfoData> temp = consumer;
            temp.accept(data);
            return data;
         });
   }
}
