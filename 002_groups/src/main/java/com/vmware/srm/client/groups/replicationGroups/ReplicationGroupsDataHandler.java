/*
 * Reports, for one protection group, the replication groups its provider details list, each with a
 * VM count and the combined warnings and errors from this site and the peer. A single property
 * retrieval fetches the group's state plus both the local and the peer provider details, and the
 * state decides which of the two counts as this side's details. From that side the code keys the
 * replication groups, gathers VM infos from protected and unprotected VMs, and counts the VMs that
 * belong to exactly one known group. Peer replication groups are matched by the same key so their
 * messages can be merged in.
 */
package com.vmware.srm.client.groups.replicationGroups;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.groups.replicationGroups.data.ReplicationGroupData;
import com.vmware.srm.client.groups.replicationGroups.data.ReplicationGroupKey;
import com.vmware.srm.client.groups.util.GroupL10N;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.infrastructure.utils.ProtectionGroupUtil;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.dr.vvolProvider.GroupDetails;
import com.vmware.vim.binding.dr.vvolProvider.ReplicationGroupInfo;
import com.vmware.vim.binding.dr.vvolProvider.VmDetails;
import com.vmware.vim.binding.dr.vvolProvider.VmInfo;
import com.vmware.vim.constants.dr.replication.VM_PROTECTION_GROUP;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retrieves the replication group data of a protection group.
 */
@DrInputType(MoRefData.class)
public class ReplicationGroupsDataHandler implements SrmRequestHandler {

   private static final Logger LOGGER = LoggerFactory.getLogger(ReplicationGroupsDataHandler.class);
   /**
    * Shared zero-length array put in place of null warning or error arrays, so Arrays.stream is
    * never given null.
    */
   private static final Exception[] EMPTY_ARRAY = new Exception[0];

   @Override
   public Promise<DrDataList<ReplicationGroupData>> handle(DrData input, SrmRequestContext context) {
      MoRefData groupRef = (MoRefData) input;

      Promise<PcResult> pcResultPromise = PCUtil.retrieveProperties(context.view(),
            groupRef,
            /*
             * The protected site should get ProtectionGroup#providerDetails and recovery site should get
             * VmProtectionGroup#peerInfo#providerDetails.
             */
            new String[] {
                  "state",
                  "providerDetails",
                  VM_PROTECTION_GROUP.PEER_.PROVIDER_DETAILS }
      );

      return pcResultPromise.thenApply((pcResult) -> {
         ProtectionGroup.State state = (ProtectionGroup.State) pcResult.getProperty(groupRef,
               "state");
         // When the state counts as protected-site, the group's own providerDetails are this
         // side's; otherwise the peer property is used, so a recovery-side group reads its main
         // details from the peer.
         GroupDetails providerDetails =
               ProtectionGroupUtil.isProtectionGroupInProtectedSiteState(state)
                     ? (GroupDetails) pcResult.getProperty(groupRef,
                           "providerDetails")
                     : (GroupDetails) pcResult.getProperty(groupRef,
                           VM_PROTECTION_GROUP.PEER_.PROVIDER_DETAILS);
         // The peer details take the opposite choice, so the two variables never read the same
         // property.
         GroupDetails peerProviderDetails = ProtectionGroupUtil.isProtectionGroupInProtectedSiteState(state)
               ? (GroupDetails) pcResult.getProperty(groupRef,
                     VM_PROTECTION_GROUP.PEER_.PROVIDER_DETAILS) :
               (GroupDetails) pcResult.getProperty(groupRef,
                     "providerDetails");

         // Without this side's details there is nothing to list, so an empty list is returned;
         // missing peer details are tolerated further down.
         if (providerDetails == null) {
            LOGGER.warn("Empty provider details for the protection group [{}].", groupRef);
            return DrDataList.empty();
         }

         // Collectors.toMap throws IllegalStateException when two infos give equal keys, and that
         // failure propagates through the returned promise.
         Map<ReplicationGroupKey, ReplicationGroupInfo> replicationGroupKeys =
                  ArrayUtils.isNotEmpty(providerDetails.replicationGroups)
                           ? Arrays.stream(providerDetails.replicationGroups).collect(
                                    Collectors.toMap(ReplicationGroupKey::new, Function.identity()))
                           : Collections.emptyMap();

         // A HashSet keeps equal VmInfo entries only once, even when the protected details and the
         // unprotected list both contain them.
         Set<VmInfo> vmInfos =
                  ArrayUtils.isNotEmpty(providerDetails.vmDetails)
                           ? Arrays.stream(providerDetails.vmDetails)
                                    .map(VmDetails::getSourceVmInfo).collect(
                                             Collectors.toCollection(HashSet::new))
                           : new HashSet<>();
         // Unprotected VMs join the same set, so they also count toward their replication group
         // below.
         if (ArrayUtils.isNotEmpty(providerDetails.unprotectedVms)) {
            vmInfos.addAll(Arrays.stream(providerDetails.unprotectedVms).collect(Collectors.toSet()));
         }

         // Only VMs listing exactly one replication group whose key is among this side's groups
         // are counted. A VM with no group, with two or more groups, or with an unknown group is
         // left out, so a VM in groups A and B counts toward neither.
         Map<ReplicationGroupKey, List<VmInfo>> replicationGroupsMap = vmInfos.stream().filter(
                  vmInfoData -> vmInfoData.getReplicationGroups() != null
                           && vmInfoData.getReplicationGroups().length == 1
                           && replicationGroupKeys.containsKey(
                                    new ReplicationGroupKey(vmInfoData.getReplicationGroups()[0])))
                  .collect(Collectors.groupingBy(vmInfoData ->
                     new ReplicationGroupKey(vmInfoData.getReplicationGroups()[0]),
                        Collectors.mapping(Function.identity(), Collectors.toList())));

         // Null peer details, or peer details with no replication groups, give an empty map, so
         // every peer lookup below returns null.
         Map<ReplicationGroupKey, ReplicationGroupInfo> peerReplicationGroups =
               peerProviderDetails == null
                     || !ArrayUtils.isNotEmpty(peerProviderDetails.replicationGroups)
                           ? Collections.emptyMap()
                           : Arrays.stream(peerProviderDetails.replicationGroups).collect(
                                 Collectors.toMap(ReplicationGroupKey::new, Function.identity()));

         // Each of this side's replication groups yields exactly one entry, including groups with
         // no counted VMs.
         return replicationGroupKeys.entrySet().stream().map(groupEntry -> {
            ReplicationGroupKey groupKey = groupEntry.getKey();

            ReplicationGroupData data = new ReplicationGroupData();
            // When the key has no name, a localized fallback built from the device group id is
            // shown instead.
            String groupName = groupKey.getReplicationGroupName() != null
                  ? groupKey.getReplicationGroupName()
                  : GroupL10N.localize("replicationGroup.notFound",
                        groupKey.getReplicationGroup().deviceGroupId.id);
            data.setGroupName(groupName);
            data.setReplicationGroup(groupKey.getReplicationGroup());

            // getOrDefault makes the count zero for a group that no counted VM belongs to.
            data.setProtectedVmsCount(replicationGroupsMap.getOrDefault(groupKey,
                  Collections.emptyList()).size());

            ReplicationGroupInfo rgInfo = groupEntry.getValue();
            ReplicationGroupInfo peerRgInfo = peerReplicationGroups.get(groupKey);
            // The peer info may be null here; the helpers then report only this side's messages.
            data.setWarnings(getReplicationGroupWarnings(rgInfo, peerRgInfo));
            data.setErrors(getReplicationGroupErrors(rgInfo, peerRgInfo));

            return data;
         }).collect(
               DrDataList<ReplicationGroupData>::new,
               ArrayList::add,
               ArrayList::addAll);
      });
   }

   /**
    * Concatenates this side's warning messages ahead of the peer's, while null arrays and a null
    * peer contribute nothing. For example, two local warnings and one peer warning give three
    * strings, with the local ones first.
    */
   private String[] getReplicationGroupWarnings(ReplicationGroupInfo rgInfo,
         ReplicationGroupInfo peerRgInfo) {
      Stream<Exception> rgWarnings = Arrays.stream(rgInfo.warnings == null ? EMPTY_ARRAY
            : rgInfo.warnings);
      Stream<Exception> peerRgWarnings = peerRgInfo != null ? Arrays.stream(
            peerRgInfo.warnings == null ? EMPTY_ARRAY : peerRgInfo.warnings) : Stream.empty();

      // Each exception becomes its localized message, which can be null for an exception created
      // without a message.
      return Stream.concat(rgWarnings, peerRgWarnings)
            .map(Throwable::getLocalizedMessage).toArray(String[]::new);
   }

   /**
    * Works like the warnings helper, applied to the error arrays: local messages come first, and
    * null arrays or a null peer add nothing.
    */
   private String[] getReplicationGroupErrors(ReplicationGroupInfo rgInfo,
         ReplicationGroupInfo peerRgInfo) {
      Stream<Exception> rgErrors = Arrays.stream(rgInfo.errors == null ? EMPTY_ARRAY
            : rgInfo.errors);
      Stream<Exception> peerRgErrors =
            peerRgInfo != null ? Arrays.stream(
                  peerRgInfo.errors == null ? EMPTY_ARRAY : peerRgInfo.errors) : Stream.empty();

      return Stream.concat(rgErrors, peerRgErrors)
            .map(Throwable::getLocalizedMessage).toArray(String[]::new);
   }
}
