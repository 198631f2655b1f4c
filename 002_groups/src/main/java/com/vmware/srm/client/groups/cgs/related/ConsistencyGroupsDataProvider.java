/*
 * Builds the list of consistency groups shown for a storage-profile protection group. createResult
 * fetches the group's own and peer properties in one retrieval. It takes the consistency-group and
 * storage-profile info from the protected side and the skip list from the recovery side. It then
 * asynchronously resolves the status of the SRM server that owns the recovery-side group. That
 * status and the recovery group's state decide the change flags, and each consistency group
 * becomes a ConsistencyGroupInfo with its storage profile names and a localized migration text.
 */
package com.vmware.srm.client.groups.cgs.related;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.groups.cgs.data.ConsistencyGroupInfo;
import com.vmware.srm.client.groups.util.GroupL10N;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.infrastructure.utils.ProtectionGroupUtil;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.topology.client.view.Server;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.dr.replication.StorageProfileProtectionGroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.constants.dr.replication.STORAGE_PROFILE_PROTECTION_GROUP;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsistencyGroupsDataProvider {

   private static final Logger LOGGER =
         LoggerFactory.getLogger(ConsistencyGroupsDataProvider.class);

   /**
    * Property paths read in a single retrieval: the group's state, the peer's state and group
    * reference, and the consistency-group, storage-profile and skip-list info for both this group
    * and its peer. createResult reads each one back by the same path.
    */
   private static String[] SPPG_PROPERTIES = {
         "state",
                                               STORAGE_PROFILE_PROTECTION_GROUP.PEER_.STATE,
                                               STORAGE_PROFILE_PROTECTION_GROUP.PEER_.GROUP,
                                               STORAGE_PROFILE_PROTECTION_GROUP.PROTECTION_INFO_.CONSISTENCY_GROUP_PROTECTION_INFO,
                                               STORAGE_PROFILE_PROTECTION_GROUP.PROTECTION_INFO_.STORAGE_PROFILE_PROTECTION_INFO,
                                               STORAGE_PROFILE_PROTECTION_GROUP.PROTECTION_INFO_.CGS_TO_SKIP,
                                               STORAGE_PROFILE_PROTECTION_GROUP.PEER_.PROTECTION_INFO_.CONSISTENCY_GROUP_PROTECTION_INFO,
                                               STORAGE_PROFILE_PROTECTION_GROUP.PEER_.PROTECTION_INFO_.STORAGE_PROFILE_PROTECTION_INFO,
                                               STORAGE_PROFILE_PROTECTION_GROUP.PEER_.PROTECTION_INFO_.CGS_TO_SKIP
   };

   /**
    * Server view used both for the property retrieval and for finding the recovery-side SRM
    * server.
    */
   private final SrmServersView _view;

   public ConsistencyGroupsDataProvider(final SrmServersView view) {
      _view = view;
   }

   /**
    * Resolves to an empty list when the chosen side reports no consistency-group info.
    */
   public Promise<DrDataList<ConsistencyGroupInfo>> createResult(MoRefData groupRef) {
      Promise<PcResult> cgResultPromise =
            PCUtil.retrieveProperties(_view, groupRef, SPPG_PROPERTIES);

      return cgResultPromise.thenCompose(pcResult -> {
         ProtectionGroup.State state =
               (ProtectionGroup.State) pcResult.getProperty(groupRef, "state");
         ProtectionGroup.State peerState = (ProtectionGroup.State) pcResult.getProperty(groupRef,
               STORAGE_PROFILE_PROTECTION_GROUP.PEER_.STATE);
         ManagedObjectReference peerGroup = (ManagedObjectReference) pcResult.getProperty(groupRef,
               STORAGE_PROFILE_PROTECTION_GROUP.PEER_.GROUP);

         StorageProfileProtectionGroup.ConsistencyGroupInfo[] cgInfos;
         StorageProfileProtectionGroup.StorageProfileInfo[] spInfos;
         String[] cgsToSkip;
         ProtectionGroup.State recoveryGroupState;
         ManagedObjectReference recoverySiteGroup;
         // On the protected site, this group's own protection info is used, and the skip list and
         // recovery-side group come from the peer. Otherwise the peer holds the protection info
         // and this group is the recovery-side group. For example, calling with the recovery-site
         // group reads the PEER_ consistency groups and its own CGS_TO_SKIP.
         if (ProtectionGroupUtil.isProtectionGroupInProtectedSiteState(state)) {
            cgInfos = (StorageProfileProtectionGroup.ConsistencyGroupInfo[]) pcResult.getProperty(groupRef,
                  STORAGE_PROFILE_PROTECTION_GROUP.PROTECTION_INFO_.CONSISTENCY_GROUP_PROTECTION_INFO);
            spInfos = (StorageProfileProtectionGroup.StorageProfileInfo[]) pcResult.getProperty(groupRef,
                  STORAGE_PROFILE_PROTECTION_GROUP.PROTECTION_INFO_.STORAGE_PROFILE_PROTECTION_INFO);
            cgsToSkip = (String[]) pcResult.getProperty(groupRef,
                  STORAGE_PROFILE_PROTECTION_GROUP.PEER_.PROTECTION_INFO_.CGS_TO_SKIP);
            recoveryGroupState = peerState;
            recoverySiteGroup = peerGroup;
         } else {
            cgInfos = (StorageProfileProtectionGroup.ConsistencyGroupInfo[]) pcResult.getProperty(groupRef,
                  STORAGE_PROFILE_PROTECTION_GROUP.PEER_.PROTECTION_INFO_.CONSISTENCY_GROUP_PROTECTION_INFO);
            spInfos = (StorageProfileProtectionGroup.StorageProfileInfo[]) pcResult.getProperty(groupRef,
                  STORAGE_PROFILE_PROTECTION_GROUP.PEER_.PROTECTION_INFO_.STORAGE_PROFILE_PROTECTION_INFO);
            cgsToSkip = (String[]) pcResult.getProperty(groupRef,
                  STORAGE_PROFILE_PROTECTION_GROUP.PROTECTION_INFO_.CGS_TO_SKIP);
            recoveryGroupState = state;
            recoverySiteGroup = groupRef;
         }

         if (cgInfos == null) {
            return Promises.resolve(DrDataList.empty());
         }

         // A null skip list leaves the set empty, so no group counts as skipped.
         Set<String> skipCgs = new HashSet<>();
         if (cgsToSkip != null) {
            skipCgs.addAll(Arrays.asList(cgsToSkip));
         }

         // Status is looked up on the SRM server that owns the recovery-side group.
         // Without a recovery-site group the status is treated as unknown.
         String recoverySrmGuid =
               recoverySiteGroup != null ? recoverySiteGroup.getServerGuid() : null;
         // materialize turns a failed server lookup into a result object. A lookup failure is
         // therefore logged and mapped to unknown instead of failing the whole list.
         return (recoverySiteGroup == null
               ? Promises.resolve(Server.Status.unknown)
               : TopologyUtil.getSrmServer(_view, recoverySrmGuid, false)
               .materialize()
               .thenCompose(srmServerPromiseResult -> {
                  if (srmServerPromiseResult.isSuccessful()) {
                     // getStatus itself returns a promise, which is why thenCompose is used here.
                     return srmServerPromiseResult.getResult().getStatus();
                  }

                  LOGGER.warn("Could not get SRM server with guid '{}'.", recoverySrmGuid,
                        srmServerPromiseResult.getError());
                  return Promises.resolve(Server.Status.unknown);
               }))
               .thenApply(recoverySrmStatus -> {
                  LOGGER.trace("Recovery Srm status: {}.", recoverySrmStatus);

                  final boolean changeRecoveryAvailable;
                  // Changing recovery is offered only when the recovery SRM server reports ok and
                  // the recovery-side group is partiallyRecovered. Any other status, unknown
                  // included, turns it off.
                  if (Server.Status.ok == recoverySrmStatus) {
                     changeRecoveryAvailable =
                           ProtectionGroup.State.partiallyRecovered.equals(recoveryGroupState);
                  } else {
                     changeRecoveryAvailable = false;
                  }

                  // Each info yields one entry. Its key becomes a DrSppgConsistencyGroup
                  // reference, and the skip flag is its membership in skipCgs. When
                  // changeRecoveryAvailable is true, exactly one of the last two flags is true,
                  // chosen by that membership; otherwise both are false. For example, with change
                  // available a skipped group gets true, false and an unskipped one gets false,
                  // true.
                  return Arrays.stream(cgInfos)
                        .map(info -> new ConsistencyGroupInfo(
                              new MoRefData("DrSppgConsistencyGroup", info.key,
                                    "DrSppgConsistencyGroup"),
                              info.name, info.warning, info.error,
                              getStorageProfileNames(info.storageProfile, spInfos),
                              skipCgs.contains(info.key),
                              getLocalizedVmMigrationSupportedText(
                                    info.providerDetails.vmMigrationSupported),
                              skipCgs.contains(info.key) && changeRecoveryAvailable,
                              !skipCgs.contains(info.key) && changeRecoveryAvailable))
                        .collect(DrDataList::new, ArrayList::add, ArrayList::addAll);
               });
      });
   }

   /**
    * Maps storage profile keys to names in the order of spKeys. Each key takes the name of the
    * first info with an equal key, and keys with no match are dropped. With spKeys [a, b] and
    * infos [(b, Gold), (a, Silver)] the result is [Silver, Gold]. A null info array gives an empty
    * list.
    */
   private List<String> getStorageProfileNames(String[] spKeys,
         StorageProfileProtectionGroup.StorageProfileInfo[] spInfos) {
      if (spInfos == null) {
         return Collections.emptyList();
      }

      List<String> spNames = new LinkedList<>();
      for (String spKey: spKeys) {
         for (StorageProfileProtectionGroup.StorageProfileInfo spInfo: spInfos) {
            if (spKey.equals(spInfo.key)) {
               spNames.add(spInfo.name);
               break;
            }
         }
      }

      return spNames;
   }

   /**
    * Static, so it can be called without a provider instance.
    */
   public static String getLocalizedVmMigrationSupportedText(boolean vmMigrationSupported) {
      return vmMigrationSupported
            ? GroupL10N.localize("sppg.cg.vmMigrationSupported")
            : GroupL10N.localize("sppg.cg.vmMigrationNotSupported");
   }
}
