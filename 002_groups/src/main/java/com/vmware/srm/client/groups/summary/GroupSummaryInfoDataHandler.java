/*
 * Builds the summary shown for one protection group, given a managed-object reference, by reading
 * the group's properties through a single property-collector query and shaping them into VM-group
 * or storage-profile-group summary data. handle starts three lookups: the service instance, its
 * content and the group status. Once the first two arrive, retrieveProperties builds one filter
 * covering the group, the service instance, the remote sites and the VM-count objects. The
 * PcResult and the status then go to createGroupSummaryData, which branches on the group's type.
 * VM groups using array-based replication make one more dispatch for array-pair details before the
 * summary resolves, and both branches fill site names from the same PcResult.
 */
package com.vmware.srm.client.groups.summary;

import com.vmware.dr.client.shared.data.abr.ArrayPairInfoData;
import com.vmware.dr.client.shared.data.groups.GroupStatus;
import com.vmware.dr.client.shared.data.groups.ReplicationType;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.groups.providers.GroupStatusProvider;
import com.vmware.srm.client.groups.providers.GroupVmsCountProvider;
import com.vmware.srm.client.groups.providers.StorageProfileCountProvider;
import com.vmware.srm.client.groups.summary.data.GroupSummaryData;
import com.vmware.srm.client.groups.summary.data.SpGroupSummaryData;
import com.vmware.srm.client.groups.summary.data.VmGroupSummaryData;
import com.vmware.srm.client.groups.util.GroupL10N;
import com.vmware.srm.client.groups.util.GroupStatusUtil;
import com.vmware.srm.client.groups.util.ReplicationUtil;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.utils.ProtectionGroupUtil;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.ServiceInstance;
import com.vmware.vim.binding.dr.ServiceInstanceContent;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.dr.storageProvider.GroupProtectionDetails;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.constants.dr.SERVICE_INSTANCE;
import com.vmware.vim.constants.dr.replication.PROTECTION_GROUP;
import com.vmware.vim.constants.dr.replication.STORAGE_PROFILE_PROTECTION_GROUP;
import com.vmware.vim.constants.dr.replication.VM_PROTECTION_GROUP;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang.Validate;

/**
 * Collects the group summary info data name, local site, remote site, vm count, protection errors count, etc
 * Based on group type :
 * VmProtectionGroup : name, local site, remote site, vm count, protection errors count, etc
 * StorageProfileProtectionGroup : name, local site, remote site, storage profiles count, vm count, consistency groups count
 */
@DrInputType(MoRefData.class)
public class GroupSummaryInfoDataHandler implements SrmRequestHandler {

   /**
    * Property paths read from a VM protection group. The two provider-details paths feed
    * getArrayPairData, and each string here must match the key later passed to
    * pcResult.getProperty.
    */
   private final static String VMPG_PROPERTIES[] = {
      PROTECTION_GROUP.BASIC_SETTINGS_.NAME,
      "state",
      VM_PROTECTION_GROUP.SETTINGS_.DESCRIPTION,
      "provider",
      "providerDetails",
      VM_PROTECTION_GROUP.PEER_.PROVIDER_DETAILS
   };

   /**
    * Property paths read from a storage-profile protection group. It has no provider paths because
    * the array-pair lookup runs only for VM groups.
    */
   private final static String SPPG_PROPERTIES[] = {
      PROTECTION_GROUP.BASIC_SETTINGS_.NAME,
      "state",
      STORAGE_PROFILE_PROTECTION_GROUP.SETTINGS_.DESCRIPTION
   };


   /**
    * The input is cast to MoRefData, the type the DrInputType annotation declares. The server GUID
    * inside it selects the SRM server whose service answers every query below.
    */
   @Override
   public Promise<DrData> handle(DrData input, SrmRequestContext context) {
      MoRefData groupRef = (MoRefData) input;
      SrmServersView view = (SrmServersView) context.view();

      Promise<SrmServer> srmPromise = view.getSrmBy(groupRef.getServerGuid());
      // The service instance and its content both derive from srmPromise, so once the server is
      // known the two service calls can run side by side.
      Promise<ServiceInstance> serviceInstancePromise = srmPromise.thenCompose(
            srm -> srm.service().getServiceInstance()
      );
      Promise<ServiceInstanceContent> serviceInstanceContentPromise = srmPromise.thenCompose(
            srm -> srm.service().getContent()
      );
      // Group status is fetched independently of the property query and is joined only at the end.
      Promise<GroupStatus> groupStatusPromise = GroupStatusProvider.getStatus(groupRef, view);

      // Promises.all waits for both promises. Each result is then read back by passing its
      // original promise as the key.
      Promise<PcResult> pcResultPromise = Promises.all(new Promise[] {serviceInstancePromise, serviceInstanceContentPromise})
            .thenCompose(result -> {
               ServiceInstance serviceInstance = result.getResult(serviceInstancePromise);
               ServiceInstanceContent content = result.getResult(serviceInstanceContentPromise);
               return retrieveProperties(groupRef, view, serviceInstance, content);
            });

      // The summary is built only when both the property result and the status are available.
      // createGroupSummaryData may itself return a pending promise while the array-pair dispatch
      // runs.
      return pcResultPromise.thenCombineCompose(
            groupStatusPromise,
            (pcResult, groupStatus) -> createGroupSummaryData(groupRef, pcResult, groupStatus, context)
      );
   }

   private Promise<PcResult> retrieveProperties(
         MoRefData groupRef, SrmServersView view, ServiceInstance serviceInstance, ServiceInstanceContent content) {
      // The site manager is the starting point for the traversal that reaches the remote-site
      // objects.
      ManagedObjectReference siteManagerRef = content.siteManager;
      PropertyCollector.ObjectSpec[] objectSpecs = createObjectSpecs(groupRef, siteManagerRef,
            serviceInstance._getRef());
      PropertyCollector.PropertySpec[] propertySpecs = createPropertySpecs(groupRef.getType());

      // All object and property specs go into one filter spec, so a single round trip returns the
      // group properties, both site names and the count data together.
      PropertyCollector.FilterSpec groupSummaryFilterSpec = PCUtil.createFilterSpec(objectSpecs, propertySpecs);

      return PCUtil.retrieveProperties(
            view,
            new PropertyCollector.FilterSpec[] {groupSummaryFilterSpec}
      );
   }

   private PropertyCollector.ObjectSpec[] createObjectSpecs(ManagedObjectReference groupRef, ManagedObjectReference siteManagerRef, ManagedObjectReference serviceInstanceRef) {
      // The traversal to remoteSiteList brings the remote-site objects into the query, so the name
      // property requested by remoteSiteNameSpec can be collected for them.
      ObjectSpecBuilder remoteSiteNameBuilder = new ObjectSpecBuilder(siteManagerRef, true);
      remoteSiteNameBuilder.traverseTo("remoteSiteList");

      List<PropertyCollector.ObjectSpec> objSpecs = new ArrayList<>();
      objSpecs.add(new ObjectSpecBuilder(groupRef).build());
      objSpecs.add(new ObjectSpecBuilder(serviceInstanceRef).build());
      objSpecs.add(remoteSiteNameBuilder.build());
      // VM-count object specs are added for every group type. The count providers later read their
      // own data back out of the same PcResult.
      objSpecs.addAll(GroupVmsCountProvider.getObjectSpecs(Arrays.asList(groupRef)));

      return objSpecs.toArray(new PropertyCollector.ObjectSpec[objSpecs.size()]);
   }

   private PropertyCollector.PropertySpec[] createPropertySpecs(String groupMoRefType) {
      // Validate.isTrue throws IllegalArgumentException for any other type. Only these two types
      // reach the branch below, so the else branch always means a storage-profile group.
      Validate.isTrue(
            groupMoRefType.equals("DrReplicationVmProtectionGroup") ||
                  groupMoRefType.equals("DrReplicationStorageProfileProtectionGroup"));

      PropertyCollector.PropertySpec groupSpec;
      List<PropertyCollector.PropertySpec> countProviderSpecs;

      if (groupMoRefType.equals("DrReplicationVmProtectionGroup")) {
         // The false flag restricts collection to the listed paths instead of every property of
         // the type.
         groupSpec = new PropertyCollector.PropertySpec(
               PCUtil.getTypeName("DrReplicationVmProtectionGroup"),
               false, VMPG_PROPERTIES);
         // VM groups request VM-count properties. Storage-profile groups request storage-profile
         // count properties instead, even though their object specs still include the VM-count
         // ones.
         countProviderSpecs = GroupVmsCountProvider.getPropertySpecs();
      } else {
         groupSpec = new PropertyCollector.PropertySpec(
               PCUtil.getTypeName("DrReplicationStorageProfileProtectionGroup"),
               false, SPPG_PROPERTIES);
         countProviderSpecs = StorageProfileCountProvider.getPropertySpecs();
      }

      // The local site name comes from the service instance content, and the remote site name
      // comes from each remote-site object.
      PropertyCollector.PropertySpec localSiteNameSpec = PCUtil.createPropertySpec(
            "DrServiceInstance", new String[] {SERVICE_INSTANCE.CONTENT_.SITE_NAME});
      PropertyCollector.PropertySpec remoteSiteNameSpec = PCUtil.createPropertySpec(
            "DrSiteRemoteSite", new String[] {"name"});

      List<PropertyCollector.PropertySpec> propSpecs = new ArrayList();
      propSpecs.add(groupSpec);
      propSpecs.add(remoteSiteNameSpec);
      propSpecs.add(localSiteNameSpec);
      propSpecs.addAll(countProviderSpecs);

      return propSpecs.toArray(new PropertyCollector.PropertySpec[propSpecs.size()]);
   }

   private Promise<GroupSummaryData> createGroupSummaryData(ManagedObjectReference groupMoRef,
                                                            PcResult pcResult, GroupStatus groupStatus,
                                                            SrmRequestContext context) {
      GroupSummaryData groupData = new GroupSummaryData();
      // This default name is a localized not-found text built from the raw reference value. The
      // object is returned only when pcResult is null, because both type branches below create
      // fresh summary objects.
      groupData.setName(GroupL10N.localize("nameNotFoundFormat", groupMoRef.getValue()));

      if (pcResult == null) {
         return Promises.resolve(groupData);
      }

      // Any type other than the VM group is treated as a storage-profile group, matching the two
      // types accepted in createPropertySpecs.
      if (isVmpg(groupMoRef)) {
         return createVmpgSummaryData(pcResult, groupMoRef, groupStatus, context);
      } else {
         return createSppgSummaryData(pcResult, groupMoRef, groupStatus, (SrmServersView) context.view());
      }
   }

   private Promise<GroupSummaryData> createVmpgSummaryData(PcResult pcResult,
                                                           ManagedObjectReference groupRef, GroupStatus groupStatus, SrmRequestContext context) {

      VmGroupSummaryData groupData = new VmGroupSummaryData();
      // Each property is read from the group's entry using the same path string listed in
      // VMPG_PROPERTIES.
      ProtectionGroup.State state = (ProtectionGroup.State)pcResult.getProperty(groupRef, "state");
      String name = (String)pcResult.getProperty(groupRef, PROTECTION_GROUP.BASIC_SETTINGS_.NAME);
      String description = (String)pcResult.getProperty(groupRef, VM_PROTECTION_GROUP.SETTINGS_.DESCRIPTION);
      ManagedObjectReference providerRef = (ManagedObjectReference)pcResult.getProperty(groupRef, "provider");

      List<GroupVmsCountProvider.GroupDataResult> groupVmResults = GroupVmsCountProvider.getGroupVmsData(
            Arrays.asList(groupRef), pcResult);
      // Only one group was queried, so only the first result is used. With no result, the count
      // fields below stay unset.
      GroupVmsCountProvider.GroupDataResult groupVmResult = groupVmResults.isEmpty() ? null : groupVmResults.get(0);
      // The provider reference decides the replication type, which later decides whether the
      // array-pair lookup runs at all.
      ReplicationType groupType = ReplicationUtil.getReplicationType(providerRef);


      groupData.setType(groupType);
      groupData.setName(name);
      groupData.setDescription(description);
      groupData.setStatus(groupStatus);
      groupData.setStatusLabel(GroupStatusUtil.getStatusLabel(groupStatus));

      if (groupVmResult != null) {
         groupData.setTotalVms(Integer.toString(groupVmResult.totalVms));
         groupData.setErrorsCount(groupVmResult.errors);
         groupData.setWarningsCount(groupVmResult.warnings);
         groupData.setNotConfiguredVmsCount(groupVmResult.notConfiguredVms);
         groupData.setOkVmsCount(groupVmResult.protectedVmsCount);
      }

      // Whether the group is in a protected-site state decides which site name becomes protected
      // and which becomes recovery, as traced in fillSitesInfo.
      boolean isLocal = ProtectionGroupUtil.isProtectionGroupInProtectedSiteState(state);
      fillSitesInfo(groupData, pcResult, isLocal);

      // The array-pair step returns a consumer rather than values. That way the summary is filled
      // in this one place, whether a dispatch happened or a no-op came back.
      Promise<Consumer<VmGroupSummaryData>> pairInfoDataPromise = getArrayPairData(groupRef, groupType, pcResult, context);

      return pairInfoDataPromise.thenApply(pairInfoConsumer -> {
         pairInfoConsumer.accept(groupData);
         return groupData;
      });
   }

   private Promise<Consumer<VmGroupSummaryData>> getArrayPairData(
         ManagedObjectReference groupRef, ReplicationType groupType,
         PcResult pcResult, SrmRequestContext context) {
      // Groups that are not ABR get a no-op consumer that is already resolved, so no dispatch is
      // made.
      if (ReplicationType.Abr != groupType) {
         return Promises.resolve((Consumer<VmGroupSummaryData>) data -> {});
      }

      ProtectionGroup.ReplicationProviderGroupDetails providerDetails =
            (ProtectionGroup.ReplicationProviderGroupDetails) pcResult.getProperty(groupRef, "providerDetails");

      ProtectionGroup.ReplicationProviderGroupDetails peerProviderDetails =
            (ProtectionGroup.ReplicationProviderGroupDetails) pcResult.getProperty(groupRef, VM_PROTECTION_GROUP.PEER_.PROVIDER_DETAILS);

      ManagedObjectReference arrayPair = null;
      // Local provider details take precedence. Peer details are used only when the local details
      // are not GroupProtectionDetails.
      if (providerDetails instanceof GroupProtectionDetails) {
         arrayPair = ((GroupProtectionDetails) providerDetails).getArray();
      } else if (peerProviderDetails instanceof GroupProtectionDetails) {
         arrayPair = ((GroupProtectionDetails) peerProviderDetails).getArray();
      }

      // When neither side yields an array, the result is also a no-op, leaving arrayPair and
      // arrayPairInfo unset on the summary.
      if (arrayPair == null) {
         return Promises.resolve((Consumer<VmGroupSummaryData>) data -> {});
      }

      MoRefData arrayPairMoRef = new MoRefData(arrayPair);
      // getArrayPairInfo is dispatched through the request context with the array reference. Its
      // result is cast to ArrayPairInfoData only when the consumer runs.
      return context.dispatch("getArrayPairInfo", arrayPairMoRef)
            .thenApply(arrayPairInfo -> data -> {
               data.setArrayPair(arrayPairMoRef);
               data.setArrayPairInfo((ArrayPairInfoData) arrayPairInfo);
            });
   }

   private Promise<GroupSummaryData> createSppgSummaryData(PcResult pcResult,
                                                           ManagedObjectReference groupRef, GroupStatus groupStatus, SrmServersView view) {

      SpGroupSummaryData groupData = new SpGroupSummaryData();
      ProtectionGroup.State state = (ProtectionGroup.State) pcResult.getProperty(groupRef, "state");
      String name = (String) pcResult.getProperty(groupRef, PROTECTION_GROUP.BASIC_SETTINGS_.NAME);
      String description = (String) pcResult.getProperty(groupRef, STORAGE_PROFILE_PROTECTION_GROUP.SETTINGS_.DESCRIPTION);

      // Storage-profile counts arrive as a promise, unlike VM counts, which are read directly from
      // pcResult. The summary is therefore finished inside thenApply.
      Promise<StorageProfileCountProvider.ResultWithError> storageProfileResultPromise =
            StorageProfileCountProvider.getStorageProfileCount(Arrays.asList(groupRef), pcResult, view);

      return storageProfileResultPromise.thenApply(
            resultWithError -> getSppgSummaryData(pcResult, groupStatus, groupData, state, name, description, resultWithError));
   }

   private GroupSummaryData getSppgSummaryData(
         PcResult pcResult, GroupStatus groupStatus, SpGroupSummaryData groupData, ProtectionGroup.State state,
         String name, String description, StorageProfileCountProvider.ResultWithError resultWithError) {

      // When the count result carries no results list, the SpGroupSummaryData is returned with
      // none of its fields set, not even name or type.
      if (resultWithError.getResults() != null) {
         List<StorageProfileCountProvider.Result> storageProfileResults = resultWithError.getResults();
         StorageProfileCountProvider.Result storageProfileResult = !storageProfileResults.isEmpty() ?
               storageProfileResults.get(0) : null;

         groupData.setType(ReplicationType.Sp);
         groupData.setName(name);
         groupData.setDescription(description);
         groupData.setStatus(groupStatus);
         groupData.setStatusLabel(GroupStatusUtil.getStatusLabel(groupStatus));


         if (storageProfileResult != null) {
            // On this path the VM total is already a label string, whereas the VM-group path
            // converts an integer with Integer.toString.
            groupData.setTotalVms(storageProfileResult.vmsCountLabel);
            groupData.setStorageProfilesCount(storageProfileResult.storageProfilesTotal);
            groupData.setConsistencyGroupsCount(storageProfileResult.consistencyGroupsTotal);
         }

         // Sites are filled only inside this block, after the count check, using the same
         // protected-state test as the VM-group path.
         fillSitesInfo(groupData, pcResult, ProtectionGroupUtil.isProtectionGroupInProtectedSiteState(state));
      }

      return groupData;
   }

   private boolean isVmpg(ManagedObjectReference groupRef) {
      // Exact type-string match. Any other type, including the storage-profile group, returns
      // false.
      return groupRef.getType().equals("DrReplicationVmProtectionGroup");
   }

   private void fillSitesInfo(GroupSummaryData groupData, PcResult pcResult, boolean isLocal) {
      String localSiteName = null;
      String remoteSiteName = null;
      // The loop scans every object in the result and picks site names by type. If several remote
      // sites are present, the last one met wins.
      for (ManagedObjectReference moRef : pcResult.getMoRefs()) {
         if ("DrServiceInstance".equals(moRef.getType())) {
            localSiteName = (String) pcResult.getProperty(moRef, SERVICE_INSTANCE.CONTENT_.SITE_NAME);
         } else if ("DrSiteRemoteSite".equals(moRef.getType())){
            remoteSiteName = (String) pcResult.getProperty(moRef, "name");
         }
      }
      // Example: local site A and remote site B give protected A and recovery B when the group is
      // in a protected-site state, and protected B and recovery A otherwise.
      if (isLocal) {
         groupData.setProtectedSite(localSiteName);
         groupData.setRecoverySite(remoteSiteName);
      } else {
         groupData.setProtectedSite(remoteSiteName);
         groupData.setRecoverySite(localSiteName);
      }
   }
}
