/*
 * Turns plain group inventory items from a delegate provider into RelatedGroupData rows carrying
 * recovery status, replication type, site names and group status. Once the delegate resolves, one
 * property-collector query reads the state, peer state and provider of each group, together with
 * the local and remote site names. At the same time, GroupStatusProvider fetches statuses for the
 * same references. Both answers are joined, and each vm or storage-policy group in the query
 * result becomes one row built by createResultForGroup. The view and the delegate are fixed at
 * construction.
 */
package com.vmware.srm.client.groups.related;

import com.vmware.dr.client.shared.data.groups.GroupData;
import com.vmware.dr.client.shared.data.groups.GroupStateData;
import com.vmware.dr.client.shared.data.groups.GroupStatus;
import com.vmware.dr.client.shared.data.groups.RecoveryStatus;
import com.vmware.dr.client.shared.data.groups.RelatedGroupData;
import com.vmware.dr.client.shared.data.groups.ReplicationType;
import com.vmware.dr.client.shared.providers.SitesNameProvider;
import com.vmware.dr.client.shared.providers.related.RelatedObjectsProvider;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.groups.providers.GroupStatusProvider;
import com.vmware.srm.client.groups.util.GroupL10N;
import com.vmware.srm.client.groups.util.GroupStatePairsUtil;
import com.vmware.srm.client.groups.util.GroupStatusUtil;
import com.vmware.srm.client.groups.util.ReplicationUtil;
import com.vmware.srm.client.infrastructure.commonData.InventoryData;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.commonData.ProtectionGroupState;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.infrastructure.utils.ProtectionGroupUtil;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.srm.client.topology.impl.vmomi.ClientUtils;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.constants.dr.replication.PROTECTION_GROUP;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * RelatedObjectsProvider for protection groups related objects
 */
public class GenericRelatedGroupsProvider<T> implements RelatedObjectsProvider<T, RelatedGroupData> {

   private ServersView _view;
   /**
    * Supplies the groups for a source. Every item it yields must also be a GroupData, since
    * createResultForGroup casts to it.
    */
   private RelatedObjectsProvider<T, ? extends InventoryData> _delegateProvider;

   public GenericRelatedGroupsProvider(ServersView view,
         RelatedObjectsProvider<T, ? extends InventoryData> delegateProvider) {
      this._view = view;
      this._delegateProvider = delegateProvider;
   }

   @Override
   public Promise<DrDataList<RelatedGroupData>> getRelatedObjects(T source) {

      Promise<? extends Collection<? extends InventoryData>> groupDataPromise =
            _delegateProvider.getRelatedObjects(source);

      return groupDataPromise.thenCompose(groupDataItems -> {

         // An empty delegate answer short-circuits to an empty list, so no property or status
         // request is sent.
         if (groupDataItems.isEmpty()) {
            return Promises.resolve(DrDataList.empty());
         }
         Optional<? extends InventoryData> first = groupDataItems.stream().findFirst();
         if (!first.isPresent()) {
            throw new IllegalStateException("Cannot retrieve group refs.");
         }

         // The site object is built from the first item's server GUID, so the site names read
         // below belong to that item's server.
         ManagedObjectReference siteMoref = ClientUtils
               .createMoRef("DrServiceInstance",
                     "DrServiceInstance",
                     first.get().getMoRef().getServerGuid());

         // Indexes the delegate items by reference so that query rows can be matched back to their
         // name and description. Collectors.toMap throws IllegalStateException if two items share
         // a reference.
         Map<ManagedObjectReference, ? extends InventoryData> groupDataByRef = groupDataItems.stream()
               .collect(Collectors.toMap(InventoryData::getMoRef, groupData -> groupData));

         PropertyCollector.FilterSpec filterSpec = PCUtil.createFilterSpec(
               getObjectSpecs(groupDataByRef.keySet(), siteMoref), createPropertySpecs());
         Promise<PcResult> request = PCUtil.retrieveProperties(_view,
               new PropertyCollector.FilterSpec[] { filterSpec });
         // Issued alongside the property request, with neither waiting for the other; thenCombine
         // below joins the two.
         Promise<GroupStatusProvider.GroupToStatusWithErrors> groupsStatusPromise =
               GroupStatusProvider.getStatus(
                     groupDataByRef.keySet().toArray(new ManagedObjectReference[groupDataByRef.size()]),
                     _view);

         return request.thenCombine(groupsStatusPromise, (pcResult, groupsStatus) -> {

            // Only the two concrete group types are turned into rows, so the site object and any
            // other references in the same result are skipped. The rows follow the query result's
            // order, not the delegate's.
            Iterator<ManagedObjectReference> iterator =
                  pcResult.getMoRefs().stream().filter(
                        // filter SPPG/VMPG to extract data needed for creating RelatedGroupData
                        moref -> "DrReplicationStorageProfileProtectionGroup".equals(moref.getType())
                              || "DrReplicationVmProtectionGroup".equals(moref.getType()))
                        .iterator();

            SitesNameProvider.SitesNamesResult sitesNames = SitesNameProvider.getResult(pcResult);

            DrDataList<RelatedGroupData> pgResult = new DrDataList<RelatedGroupData>();
            // A group missing from the status answer maps to null here and is shown as Unknown
            // later.
            Map<ManagedObjectReference, GroupStatus> groupToStatus = groupsStatus.getGroupToStatuses()
                  .stream().collect(Collectors.toMap(GroupStatusProvider.GroupToStatus::getRef,
                        GroupStatusProvider.GroupToStatus::getStatus));
            while (iterator.hasNext()) {
               ManagedObjectReference groupRef = iterator.next();
               pgResult.add(createResultForGroup(groupDataByRef.get(groupRef), pcResult,
                     groupToStatus.get(groupRef), sitesNames));
            }

            return pgResult;
         });
      });
   }

   /**
    * Vm groups also need provider to derive their replication type. Storage policy groups are
    * always reported as Sp, so they skip it.
    */
   private static final String[] VMPG_PROPERTIES = new String[] { "state",
         PROTECTION_GROUP.PEER_BASIC_INFO_.STATE, "provider" };
   private static final String[] SPPG_PROPERTIES = new String[] { "state",
         PROTECTION_GROUP.PEER_BASIC_INFO_.STATE };

   /**
    * Returns one object spec per group reference, with the site spec appended last; for example,
    * two groups give three specs.
    */
   private List<PropertyCollector.ObjectSpec> getObjectSpecs(Collection<ManagedObjectReference> moRefs,
         ManagedObjectReference siteMoref) {
      List<PropertyCollector.ObjectSpec> objSpecs = new ArrayList<>();

      for (ManagedObjectReference moRef : moRefs) {
         objSpecs.add(new ObjectSpecBuilder(moRef).build());
      }

      objSpecs.add(SitesNameProvider.getObjectSpecs(siteMoref));

      return objSpecs;
   }

   /**
    * Combines the site name specs with one spec per group type, so a single query returns both
    * group properties and site names. The list from SitesNameProvider.getPropertySpecs is appended
    * to, so it must accept add.
    */
   private PropertyCollector.PropertySpec[] createPropertySpecs() {
      PropertyCollector.PropertySpec vmpgSpec = PCUtil.createPropertySpec("DrReplicationVmProtectionGroup",
            VMPG_PROPERTIES);
      PropertyCollector.PropertySpec sppgSpec = PCUtil.createPropertySpec(
            "DrReplicationStorageProfileProtectionGroup", SPPG_PROPERTIES);

      List<PropertyCollector.PropertySpec> specs = SitesNameProvider.getPropertySpecs();
      specs.add(vmpgSpec);
      specs.add(sppgSpec);

      return specs.toArray(new PropertyCollector.PropertySpec[specs.size()]);
   }

   /**
    * Builds one row from the delegate item, the shared query result, the group's status (which may
    * be null) and the site names. groupData must be non-null and a GroupData, otherwise this
    * throws.
    */
   private RelatedGroupData createResultForGroup(InventoryData groupData, PcResult pcResult,
         GroupStatus groupsStatus, SitesNameProvider.SitesNamesResult sitesNames) {
      MoRefData groupRef = groupData.getMoRef();

      // get remaining needed information
      ProtectionGroup.State state = (ProtectionGroup.State) pcResult.getProperty(groupRef, "state");
      ProtectionGroup.State peerState = (ProtectionGroup.State) pcResult.getProperty(groupRef,
            PROTECTION_GROUP.PEER_BASIC_INFO_.STATE);
      RecoveryStatus recoveryStatus =
            GroupStatePairsUtil.extractRecoveryStatusByStates(state, peerState);
      // for VM groups it depends on the replication provider, for storage policy groups it's Sp
      ReplicationType type = groupRef.getType().equals("DrReplicationVmProtectionGroup")
            ? ReplicationUtil.getReplicationType(
                  (ManagedObjectReference) pcResult.getProperty(groupRef, "provider"))
            : ReplicationType.Sp;

      // Protected site is determined by the protection group state, and the recovery site is the opposite
      boolean isGroupFromProtectedSite = ProtectionGroupUtil.isProtectionGroupInProtectedSiteState(state);
      String localSiteName = sitesNames.localSiteName;
      String remoteSiteName = sitesNames.remoteSiteName;
      // Example: with local site A and remote site B, a state that counts as a protected-site
      // state gives protected A and recovery B; any other state gives protected B and recovery A.
      String protectedSiteName = isGroupFromProtectedSite ? localSiteName : remoteSiteName;
      String recoverySiteName = isGroupFromProtectedSite ? remoteSiteName : localSiteName;
      // A null status, as for a group the status lookup did not return, becomes Unknown, so the
      // label lookup always gets a value.
      GroupStatus groupStatus = groupsStatus == null ? GroupStatus.Unknown : groupsStatus;

      // create result object
      RelatedGroupData result = new RelatedGroupData();
      result.setName(groupData.getName());
      result.setMoRef(groupRef);
      result.setRecoveryStatus(recoveryStatus);
      result.setRecoveryStatusLabel(GroupL10N.getLocalizedRecoveryStatus(recoveryStatus));
      result.setReplicationTypeLabel(GroupL10N.getLocalizedReplicationType(type));
      result.setReplicationType(type);
      result.setProtectedSiteName(protectedSiteName);
      result.setRecoverySiteName(recoverySiteName);
      result.setStatus(groupStatus);
      result.setStatusLabel(GroupStatusUtil.getStatusLabel(groupStatus));
      // The protected site reference follows the same choice as the site names, which keeps the
      // name and the reference consistent.
      result.setProtectedSiteRef(
            isGroupFromProtectedSite ? sitesNames.localSiteRef : sitesNames.remoteSiteRef);
      result.setDescription(((GroupData) groupData).getDescription());
      ProtectionGroup.State propertyState = (ProtectionGroup.State) pcResult.getProperty(groupRef, "state");
      // Attaches the raw state converted to ProtectionGroupState, alongside the derived recovery
      // status.
      result.setData(new GroupStateData(ProtectionGroupState.fromState(propertyState)));
      return result;
   }
}
