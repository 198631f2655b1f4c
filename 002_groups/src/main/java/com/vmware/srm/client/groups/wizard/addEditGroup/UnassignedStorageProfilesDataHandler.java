/*
 * Returns the vCenter storage policies that no storage-profile protection group of a site uses. A
 * boolean input picks the site, and both lookups negate it the same way. One promise dispatches
 * "getStoragePolicyList" for the vCenter's ServiceInstance moref. Another runs independently and
 * collects the profile keys of the site's storage-profile protection groups through a property
 * collector query from the replication manager. thenCombine joins them and keeps only policies
 * whose id is absent from that set and is not the default-policy id.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup;

import com.vmware.dr.client.shared.datastores.data.StoragePolicyListItemData;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.BooleanDrData;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.topology.client.view.Server;
import com.vmware.srm.client.topology.client.vmomi.Service;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.srm.client.topology.impl.vmomi.ClientUtils;
import com.vmware.vim.binding.dr.replication.StorageProfileProtectionGroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.constants.dr.replication.STORAGE_PROFILE_PROTECTION_GROUP;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DrInputType(BooleanDrData.class)
public class UnassignedStorageProfilesDataHandler implements SrmRequestHandler {
   private static final Logger LOGGER = LoggerFactory.getLogger(UnassignedStorageProfilesDataHandler.class);

   /**
    * This property path serves both in the property spec and as the key for reading results, so
    * the two always agree.
    */
   private static final String SPPG_PROFILES =
         STORAGE_PROFILE_PROTECTION_GROUP.PROTECTION_INFO_.STORAGE_PROFILE_PROTECTION_INFO;

   @Override
   public Promise<DrDataList<StoragePolicyListItemData>> handle(DrData input, SrmRequestContext context) {
      boolean isLocal = ((BooleanDrData) input).getValue();

      // list all storage policies of the vc, then keep only those not assigned to a protection group of the site

      Promise<DrDataList<StoragePolicyListItemData>> allPoliciesPromise = TopologyUtil
            .getVc(context, !isLocal)
            .thenApply(Server::guid)
            .thenApply(guid -> ClientUtils.createMoRef("ServiceInstance", "ServiceInstance", guid))
            .thenCompose(vcRef -> context.dispatch("getStoragePolicyList", new MoRefData(vcRef)));

      // This lookup is started without waiting for the policy list; the two only meet in
      // thenCombine.
      Promise<Set<String>> assignedPoliciesPromise = getAssignedPolicies(isLocal, context);

      return allPoliciesPromise.thenCombine(assignedPoliciesPromise, (allPolicies, assignedPolicies) -> {
         // With no policies the assigned set is not consulted, and an empty list is returned.
         if (allPolicies.isEmpty()) {
            return DrDataList.empty();
         }

         // The ArrayList::add and ArrayList::addAll method references work because the collector's
         // container is a DrDataList, so the output keeps the input order.
         return allPolicies.stream()
               .filter(policy -> isUnassignedPolicy(policy.getStoragePolicyId(), assignedPolicies))
               .collect(DrDataList::new, ArrayList::add, ArrayList::addAll);
      });
   }

   private boolean isUnassignedPolicy(String policy, Set<String> assignedPolicies) {
      // A policy is dropped if any protection group uses it, or if its id equals
      // "dsbrowser.defaultStoragePolicy", even when that default policy is not assigned.
      return !assignedPolicies.contains(policy) && !"dsbrowser.defaultStoragePolicy".equals(policy);
   }

   private Promise<Set<String>> getAssignedPolicies(boolean isSiteLocal, SrmRequestContext context) {
      LOGGER.trace("Getting assigned storage policies for {} site", isSiteLocal ? "local" : "remote");
      Promise<SrmService> srmServicePromise = TopologyUtil.getSrmService(context, !isSiteLocal);

      return srmServicePromise
            .thenCompose(Service::getContent)
            .thenApply(content -> content.replicationManager)
            .thenCompose(replicationManager -> getStoragePoliciesForSite(context, replicationManager))
            .thenApply(pcResult -> extractStoragePolicies(isSiteLocal, pcResult));
   }

   private Set<String> extractStoragePolicies(boolean isSiteLocal, PcResult pcResult) {
      // Groups with no profile array, where getProperty returns null, are skipped. Keys shared by
      // several groups collapse in the set; for example, two groups that both use key K add K
      // once.
      Set<String> assignedPolicies =
            pcResult.getMoRefs().stream()
                  .map(ref -> (StorageProfileProtectionGroup.StorageProfileInfo[]) pcResult.getProperty(ref,
                        SPPG_PROFILES))
                  .filter(Objects::nonNull)
                  .flatMap(Arrays::stream)
                  .map(profile -> profile.key)
                  .collect(Collectors.toSet());

      LOGGER.trace("Found a total of {} storage policies for {} site ", assignedPolicies.size(),
            isSiteLocal ? "local" : "remote");
      return assignedPolicies;
   }

   private Promise<PcResult> getStoragePoliciesForSite(SrmRequestContext context,
                                                       ManagedObjectReference replicationManager) {
      // prepare the protectionGroup lookup spec
      ObjectSpecBuilder builder =
            new ObjectSpecBuilder(replicationManager, true);
      // The traversal follows the replication manager's protectionGroup property. The property
      // spec below names only DrReplicationStorageProfileProtectionGroup, so the profile property
      // is requested only for that group type.
      builder.traverseTo("protectionGroup");

      PropertyCollector.FilterSpec spec = PCUtil.createFilterSpec(builder.build(),
            new PropertyCollector.PropertySpec[] {
            PCUtil.createPropertySpec("DrReplicationStorageProfileProtectionGroup",
                  new String[] { SPPG_PROFILES }) });

      // get the storage profile protection groups of the site
      return PCUtil.retrieveProperties(context.view(), spec);
   }
}
