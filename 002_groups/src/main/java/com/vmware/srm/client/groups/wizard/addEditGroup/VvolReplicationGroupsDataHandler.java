/*
 * Builds the Vvol replication group list for the add/edit group dialogs from two asynchronous
 * sources: the Vvol provider's unprotected VMs for one fault domain, and, when a group is being
 * edited, that group's provider details read through a property collector. handle resolves the SRM
 * service of the selected site, fetches the unprotected VM info through getUnprotectedVmInfo and
 * joins it with the property result. VMs are grouped by their single replication group.
 * Replication groups already used by the edited group, or offered by the provider as unprotected,
 * are added even when they hold no VMs. isUnprotectedWithIssues decides which VMs go to the groups
 * and which go to the issues list.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup;

import com.vmware.dr.client.shared.data.groups.ReplicationType;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.groups.replicationGroups.data.ReplicationGroupKey;
import com.vmware.srm.client.groups.util.GroupL10N;
import com.vmware.srm.client.groups.util.ReplicationUtil;
import com.vmware.srm.client.groups.wizard.addEditGroup.data.vvol.VvolReplicationGroupData;
import com.vmware.srm.client.groups.wizard.addEditGroup.data.vvol.VvolReplicationGroupsRequestData;
import com.vmware.srm.client.groups.wizard.addEditGroup.data.vvol.VvolReplicationGroupsResponseData;
import com.vmware.srm.client.groups.wizard.addEditGroup.data.vvol.VvolVmInfoData;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.utils.ProtectionGroupUtil;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.dr.replication.VvolProvider;
import com.vmware.vim.binding.dr.vvolProvider.GroupDetails;
import com.vmware.vim.binding.dr.vvolProvider.UnprotectedVmInfo;
import com.vmware.vim.binding.vim.vm.replication.FaultDomainId;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.constants.dr.replication.VM_PROTECTION_GROUP;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;

/**
 * Retrieves the Vvol replication groups to be used by the Add/Edit dialogs.
 * Vms with unsupported configurations are left out of the groups and reported
 * separately as Vms with issues.
 */
@DrInputType(VvolReplicationGroupsRequestData.class)
public class VvolReplicationGroupsDataHandler implements SrmRequestHandler {
   @Override
   @SuppressWarnings("checkstyle:linelength")
   public Promise<VvolReplicationGroupsResponseData> handle(DrData input, SrmRequestContext context) {
      VvolReplicationGroupsRequestData request = (VvolReplicationGroupsRequestData) input;
      SrmServersView view = context.view();
      MoRefData groupRef = request.getGroupMoRef();
      // Without a group reference the promise resolves to null, so thenCombine below still has a
      // second input; the lambda reads pcResult only when groupRef is non-null.
      Promise<PcResult> pcResultPromise =
         groupRef != null ? PCUtil
            .retrieveProperties(view, request.getGroupMoRef(), new String[] { "state", "providerDetails",
               VM_PROTECTION_GROUP.PEER_.PROVIDER_DETAILS, VM_PROTECTION_GROUP.PEER_.GROUP }) : Promises.resolve(null);

      // The property retrieval was already started above, so it runs alongside the service lookup
      // and the unprotected VM query, and the lambda runs once both results are in.
      return TopologyUtil.getSrmService(view, request.getSelectedSite(), false)
         .thenCompose(srmService -> getUnprotectedVmInfo(view, srmService, request.getDomainId()))
         .thenCombine(pcResultPromise, (unprotectedVmInfoResult, pcResult) -> {

            GroupDetails providerDetails = null;
            ManagedObjectReference protectedGroupRef;
            if (groupRef != null) {
               ProtectionGroup.State state = (ProtectionGroup.State) pcResult.getProperty(groupRef, "state");
               // On the protected site the details come from the group itself. Otherwise they come
               // from its peer properties, and protectedGroupRef becomes the peer group, so it
               // always names the protected-side group used to match unprotected VM entries below.
               if (ProtectionGroupUtil.isProtectionGroupInProtectedSiteState(state)) {
                  providerDetails = (GroupDetails) pcResult.getProperty(groupRef, "providerDetails");
                  protectedGroupRef = groupRef;
               } else {
                  providerDetails = (GroupDetails) pcResult.getProperty(groupRef,
                     VM_PROTECTION_GROUP.PEER_.PROVIDER_DETAILS);
                  protectedGroupRef = (ManagedObjectReference) pcResult.getProperty(groupRef,
                     VM_PROTECTION_GROUP.PEER_.GROUP);
               }
            } else {
               protectedGroupRef = null;
            }

            // Keeps entries that have at least one VM and are bound either to no protection group
            // or to the edited one. For example, an entry bound to another protection group is
            // dropped. The empty branch builds a HashSet so that addAll below can add to it.
            Set<VvolVmInfoData> vvolVmInfos =
               ArrayUtils.isNotEmpty(unprotectedVmInfoResult) ? Arrays.stream(unprotectedVmInfoResult)
                  .filter(unprotectedVmInfo ->
                     ArrayUtils.isNotEmpty(unprotectedVmInfo.getUnprotectedVms()) &&
                        (unprotectedVmInfo.protectionGroup == null ||
                           unprotectedVmInfo.protectionGroup.equals(protectedGroupRef)))
                  .flatMap(unprotectedVmInfo -> Arrays.stream(unprotectedVmInfo.getUnprotectedVms()))
                  .map(VvolVmInfoData::fromVmodl)
                  .collect(Collectors.toSet())
                  : new HashSet<>();

            // VMs already in the edited group are added from the provider details, but only those
            // reporting exactly one replication group.
            if (providerDetails != null && ArrayUtils.isNotEmpty(providerDetails.vmDetails)) {
               vvolVmInfos.addAll(Arrays.stream(providerDetails.vmDetails)
                  .map(vmDetails -> VvolVmInfoData.fromVmDetails(vmDetails.getSourceVmInfo()))
                  .filter(vmInfoData ->
                     vmInfoData.getReplicationGroups() != null &&
                        vmInfoData.getReplicationGroups().length == 1)
                  .collect(Collectors.toSet()));
            }

            // When there are no unprotected entries and no current groups, an empty response is
            // returned, even if the provider details listed VMs.
            Set<ReplicationGroupKey> currentReplicationGroupKeys = getCurrentReplicationGroups(providerDetails);
            // no unprotected and no current groups, early return
            if (ArrayUtils.isEmpty(unprotectedVmInfoResult) && currentReplicationGroupKeys.isEmpty()) {
               return new VvolReplicationGroupsResponseData();
            }

            // Only VMs that pass the issue check reach the grouping, and that check rejects a VM
            // unless it has exactly one replication group, so index 0 always exists.
            Map<ReplicationGroupKey, List<VvolVmInfoData>> replicationGroupsMap = vvolVmInfos.stream()
               .filter(vmInfoData -> !isUnprotectedWithIssues(vmInfoData))
               .collect(Collectors.groupingBy(
                  vmInfoData -> new ReplicationGroupKey(vmInfoData.getReplicationGroups()[0]),
                  Collectors.mapping(Function.identity(), Collectors.toList())));

            // putIfAbsent keeps VMs already grouped under a key and adds the edited group's
            // remaining replication groups with an empty VM list.
            for (ReplicationGroupKey replicationGroupKey : currentReplicationGroupKeys) {
               replicationGroupsMap.putIfAbsent(replicationGroupKey, Collections.emptyList());
            }
            // Every entry not bound to a protection group counts as an unprotected replication
            // group, including entries with no VMs, which the VM filter above dropped.
            Set<ReplicationGroupKey> unprotectedReplicationGroups =
               ArrayUtils.isNotEmpty(unprotectedVmInfoResult) ? Arrays.stream(unprotectedVmInfoResult)
                  .filter(unprotectedVmInfo -> unprotectedVmInfo.protectionGroup == null)
                  .map(UnprotectedVmInfo::getReplicationGroup)
                  .map(ReplicationGroupKey::new)
                  .collect(Collectors.toSet())
                  : Collections.emptySet();
            for (ReplicationGroupKey replicationGroupKey : unprotectedReplicationGroups) {
               replicationGroupsMap.putIfAbsent(replicationGroupKey, Collections.emptyList());
            }

            // Each group is marked as current if the edited group uses it, and as unprotected if
            // the provider offered it unbound. A group can carry both flags or neither.
            List<VvolReplicationGroupData> replicationGroups = replicationGroupsMap.entrySet().stream()
               .map(entry -> new VvolReplicationGroupData(
                  entry.getKey().getReplicationGroupName(),
                  entry.getKey().getReplicationGroup(),
                  entry.getValue(),
                  currentReplicationGroupKeys.contains(entry.getKey()),
                  unprotectedReplicationGroups.contains(entry.getKey())))
               .collect(Collectors.toList());

            // This uses the same predicate as the grouping filter, so every collected VM ends up
            // either in a group or in this list, never in both.
            List<VvolVmInfoData> vmsWithIssues = vvolVmInfos.stream()
               .filter(this::isUnprotectedWithIssues)
               .collect(Collectors.toList());

            VvolReplicationGroupsResponseData result = new VvolReplicationGroupsResponseData();
            result.setReplicationGroups(replicationGroups);
            result.setVmsWithIssues(vmsWithIssues);

            return result;
         });
   }

   /**
    * Looks up the Vvol replication provider for the service. If none exists, the promise is
    * rejected with a localized RuntimeFault, which also fails the promise returned by handle.
    * Otherwise the provider stub is asked for the unprotected VMs of the single given fault
    * domain, and the FuturePromise serves as the callback that receives the answer.
    */
   private Promise<UnprotectedVmInfo[]> getUnprotectedVmInfo(
      SrmServersView view, SrmService srmService, FaultDomainId domainId) {
      return ReplicationUtil.getReplicationProvider(view, srmService, ReplicationType.Vvol)
         .thenCompose(providerRef -> {
            if (providerRef == null) {
               return Promises.reject(new RuntimeFault(GroupL10N.localize("vvol.provider.error")));
            }
            VvolProvider vvolProvider =
               (VvolProvider) srmService.createStub(providerRef);

            FuturePromise<UnprotectedVmInfo[]> vmInfoPromise = new FuturePromise<>();
            vvolProvider.getUnprotectedVms(new FaultDomainId[] { domainId },
               vmInfoPromise);
            return vmInfoPromise;
         });
   }

   /**
    * && binds tighter than ||, so a VM is flagged when it is unprotected and has errors, when it
    * has no replication group, or when it has more than one. For example, a protected VM with
    * errors and one group is not flagged, but a protected VM with two groups is.
    */
   private boolean isUnprotectedWithIssues(VvolVmInfoData vmInfoData) {
      return !vmInfoData.isProtected() && CollectionUtils.isNotEmpty(vmInfoData.getErrors())
         || ArrayUtils.isEmpty(vmInfoData.getReplicationGroups())
         || vmInfoData.getReplicationGroups().length > 1;
   }

   /**
    * Returns an immutable empty set when there are no details or no replication groups, so callers
    * can use isEmpty and contains without a null check.
    */
   private Set<ReplicationGroupKey> getCurrentReplicationGroups(GroupDetails providerDetails) {
      if (providerDetails != null &&
         !ArrayUtils.isEmpty(providerDetails.replicationGroups)) {
         return Arrays.stream(providerDetails.replicationGroups)
            .map(ReplicationGroupKey::new)
            .collect(Collectors.toSet());
      }
      return Collections.emptySet();
   }
}
