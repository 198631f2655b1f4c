/*
 * Gathers protection group data from the replication server for import and export. It runs
 * property collector queries that walk the replication folder tree and the storage manager, finds
 * peer groups for an existing group lookup, and reads replication providers and vVol domain infos
 * through stubs taken from IContextUtil. Promise-returning methods chain asynchronous server calls
 * with thenApply and thenCompose. In several cases they resolve to an empty result rather than
 * failing. PropsProvider lets a caller choose which group properties the main query fetches.
 */
package com.vmware.srm.client.impex.utils;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.impex.importers.folders.groups.GroupImporter;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.tuple.Tuple2;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.impl.vmomi.ClientUtils;
import com.vmware.vim.binding.dr.replication.ReplicationManager;
import com.vmware.vim.binding.dr.replication.VvolProvider;
import com.vmware.vim.binding.dr.vvolProvider.DomainInfo;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.constants.dr.replication.PROTECTED_VM;
import com.vmware.vim.constants.dr.replication.PROTECTION_GROUP;
import com.vmware.vim.constants.dr.replication.STORAGE_PROFILE_PROTECTION_GROUP;
import com.vmware.vim.constants.dr.replication.VM_PROTECTION_GROUP;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class GroupUtil {

   /**
    * Supplies the property paths requested for VM protection groups and for storage profile
    * protection groups. A subclass can override either method to change what getProtectionGroups
    * fetches, and the three-argument overload uses a plain instance.
    */
   public static class PropsProvider {
      protected String[] getVmpgProperties() {
         // protectedVm is fetched here and also traversed in getProtectionGroups, so each VM group
         // object carries the list of its protected VMs while those VMs appear in the same result.
         return new String[] { "state", "basicSettings", "provider", "providerDetails",
                  VM_PROTECTION_GROUP.PEER_.PROVIDER_DETAILS, "protectedVm" };
      }

      protected String[] getSppgProperties() {
         return new String[] { "state", "basicSettings", STORAGE_PROFILE_PROTECTION_GROUP.SETTINGS_.STORAGE_PROFILE };
      }
   }

   private static final Logger LOGGER = LoggerFactory.getLogger(GroupUtil.class);

   /**
    * Builds a DrFolder reference with the fixed value DrReplicationRootFolder for the given guid;
    * it is the starting point of the folder walks below.
    */
   public static ManagedObjectReference getRootFolder(String guid) {
      return ClientUtils.createMoRef("DrFolder", "DrReplicationRootFolder", guid);
   }

   public static Promise<PcResult> getProtectionGroups(ServersView srmView, ManagedObjectReference rootFolder,
            ManagedObjectReference storageManager) {
      return getProtectionGroups(srmView, rootFolder, storageManager, new PropsProvider());
   }

   /**
    * Sends one property collector request with two roots. The folder root is walked recursively
    * through childEntity and on into each VM protection group's protectedVm. The storage manager
    * is walked through arrayManager to arrayPair. The five property specs then pick which
    * properties come back for each object type.
    */
   public static Promise<PcResult> getProtectionGroups(ServersView srmView, ManagedObjectReference rootFolder,
                                                       ManagedObjectReference storageManager,
                                                       PropsProvider propsProvider) {

      PropertyCollector.PropertySpec folderSpec = getFolderSpec();

      PropertyCollector.PropertySpec vmProtectionGroupSpec = PCUtil.createPropertySpec("DrReplicationVmProtectionGroup",
               propsProvider.getVmpgProperties());

      PropertyCollector.PropertySpec spProtectionGroupSpec = PCUtil.createPropertySpec(
               "DrReplicationStorageProfileProtectionGroup", propsProvider.getSppgProperties());

      PropertyCollector.PropertySpec protectedVmSpec = PCUtil.createPropertySpec("DrReplicationProtectedVm",
               new String[] { "placeholderVmInfo", "recoveryLocationSettings", PROTECTED_VM.VM_INFO_.VM });

      // Fetches the whole info and peer properties of each array pair rather than single
      // subfields.
      PropertyCollector.PropertySpec arrayPairSpec = PCUtil.createPropertySpec("DrStorageReplicatedArrayPair",
                        new String[] { "info", "peer" });

      ObjectSpecBuilder folderSpecBuilder = new ObjectSpecBuilder(rootFolder);
      ObjectSpecBuilder.TraversalSpecBuilder rootTraversal = folderSpecBuilder.traverseTo("childEntity");
      // loopTo on the traversal's own name makes the childEntity hop recursive, so folders nested
      // at any depth are visited; without it only direct children of the root would be reached.
      rootTraversal.loopTo(rootTraversal.getName());
      rootTraversal.traverseTo("DrReplicationVmProtectionGroup", "protectedVm");

      ObjectSpecBuilder arrayPairSpecBuilder = new ObjectSpecBuilder(storageManager);
      ObjectSpecBuilder.TraversalSpecBuilder arrayPairTraversal = arrayPairSpecBuilder.traverseTo("arrayManager");
      arrayPairTraversal.traverseTo("arrayPair");

      PropertyCollector.FilterSpec filterSpec = new PropertyCollector.FilterSpec(
               new PropertyCollector.PropertySpec[] { folderSpec, vmProtectionGroupSpec, spProtectionGroupSpec, protectedVmSpec,
                        arrayPairSpec },
               new PropertyCollector.ObjectSpec[] { folderSpecBuilder.build(), arrayPairSpecBuilder.build() },
               true);

      return PCUtil.retrieveProperties(srmView, new PropertyCollector.FilterSpec[] { filterSpec });
   }

   /**
    * Lighter form of the folder walk: it fetches only protection group names plus folder names and
    * children, and it visits neither protected VMs nor array pairs.
    */
   public static Promise<PcResult> getBasicProtectionGroupInfo(ServersView srmView, ManagedObjectReference rootFolder) {
      PropertyCollector.PropertySpec protectionGroupSpec = PCUtil.createPropertySpec("DrReplicationProtectionGroup",
                                               new String[] { PROTECTION_GROUP.BASIC_SETTINGS_.NAME });
      ObjectSpecBuilder folderSpecBuilder = new ObjectSpecBuilder(rootFolder);
      ObjectSpecBuilder.TraversalSpecBuilder rootTraversal = folderSpecBuilder.traverseTo("childEntity");
      rootTraversal.loopTo(rootTraversal.getName());

      PropertyCollector.PropertySpec folderSpec = getFolderSpec();
      PropertyCollector.FilterSpec filterSpec = new PropertyCollector.FilterSpec(
               new PropertyCollector.PropertySpec[] {folderSpec, protectionGroupSpec},
               new PropertyCollector.ObjectSpec[] {folderSpecBuilder.build()},
               true);

      return PCUtil.retrieveProperties(srmView, new PropertyCollector.FilterSpec[] { filterSpec });
   }

   /**
    * Returns the first provider whose reference type equals type exactly. It throws
    * NoSuchElementException when none matches, including for an empty array, and getDomainInfos
    * uses that exception to detect a missing vVol provider.
    */
   public static ManagedObjectReference getProvider(ManagedObjectReference[] providers, String type) {
      return Arrays.stream(providers)
               .filter(provider -> type.equals(provider.getType()))
               .findFirst()
               .orElseThrow(() -> new NoSuchElementException("Provider of type " + type));
   }

   private static PropertyCollector.PropertySpec getFolderSpec() {
      return PCUtil.createPropertySpec("DrFolder", new String[] { "name", "childEntity" });
   }

   /**
    * Returns a new GroupsLookup with the same keys, each mapped to the peer of its local group
    * instead of to the local group. A key whose peer can't be read is logged and dropped. Example:
    * {A→g1, B→g2} where only g1 yields peer p1 gives {A→p1}.
    */
   public static Promise<GroupImporter.GroupsLookup> getGroupsPeers(SrmServersView srmView,
                                                        GroupImporter.GroupsLookup groupsLookup) {
      LOGGER.info("Started collecting peer groups.");

      Collection<ManagedObjectReference> groupMoRefs = groupsLookup.values();
      // An empty lookup resolves at once to an empty lookup without any server call.
      if (CollectionUtils.isEmpty(groupMoRefs)) {
         LOGGER.info("Groups are empty, no peers to collect.");
         return Promises.resolve(new GroupImporter.GroupsLookup(Collections.emptyMap()));
      }
      // Copying into a set means a group shared by several keys is queried once; each key still
      // gets its own entry when the result is mapped back.
      Set<ManagedObjectReference> groups = new HashSet<>(groupMoRefs);
      return PCUtil.retrieveProperties(srmView, groups, new String[] { PROTECTION_GROUP.PEER_BASIC_INFO_.GROUP })
               .thenApply(peersPcResult -> new GroupImporter.GroupsLookup(groupsLookup.keySet().stream()
                        .map(key -> {
                           // The handler passed here logs the failed group and returns null. The
                           // null check and the nonNull filter below then drop that key, so the
                           // other keys are still collected.
                           ManagedObjectReference peerMoRef = (ManagedObjectReference) peersPcResult.tryGetProperty(
                                    groupsLookup.get(key),
                                    PROTECTION_GROUP.PEER_BASIC_INFO_.GROUP,
                                    e -> {
                                       LOGGER.info("Could not get peer group of '{}', reason: {}",
                                                groupsLookup.get(key),
                                                e.getCause());
                                       return null;
                                    });

                           if (Objects.isNull(peerMoRef))
                              return null;

                           return new Tuple2<>(key, peerMoRef);
                        })
                        .filter(Objects::nonNull)
                        .collect(Collectors.toMap(Tuple2::getFirst, Tuple2::getSecond))))
               .thenApply(result -> {
                  LOGGER.info("Done collecting peer groups.");
                  return result;
               });
   }

   /**
    * Builds a stub for the replication manager reference in the local or remote service content,
    * as chosen by local.
    */
   public static ReplicationManager getReplicationManager(boolean local) {
      return (ReplicationManager) IContextUtil.getSrmService(local).
         createStub(IContextUtil.getSrmContent(local).getReplicationManager());
   }

   /**
    * The FuturePromise is handed to getReplicationProvider as its result callback and is returned
    * as the promise that completes when the server answers.
    */
   public static Promise<ManagedObjectReference[]> getProviders(boolean local) {
      FuturePromise<ManagedObjectReference[]> providersPromise = new FuturePromise<>();
      GroupUtil.getReplicationManager(local).getReplicationProvider(providersPromise);
      return providersPromise;
   }

   public static Promise<DomainInfo[]> getDomainInfos(boolean local) {
      // Each missing piece resolves to an empty DomainInfo array rather than failing: no
      // providers, no DrReplicationVvolProvider among them, or no stub. Only when all three are
      // present is getDomains called.
      return getProviders(local).thenCompose(providers -> {
         if (ArrayUtils.isEmpty(providers)) {
            LOGGER.debug("No domain infos due to no available providers. Local: '{}'.", local);
            return Promises.resolve(new DomainInfo[0]);
         }

         ManagedObjectReference provider;
         try {
            provider = getProvider(providers, "DrReplicationVvolProvider");
         } catch (NoSuchElementException e) {
            LOGGER.debug("No domain infos due to missing vVol provider. Local: '{}'. Providers: '{}'",
                     local, Arrays.toString(providers));

            return Promises.resolve(new DomainInfo[0]);
         }

         VvolProvider vvolProvider = (VvolProvider) IContextUtil.getSrmService(local)
                  .createStub(provider);

         if (vvolProvider == null) {
            LOGGER.debug("No domain infos due to no available vVol provider. Local: '{}'.", local);
            return Promises.resolve(new DomainInfo[0]);
         }

         FuturePromise<DomainInfo[]> domainInfosFp = new FuturePromise<>();
         vvolProvider.getDomains(domainInfosFp);
         return domainInfosFp;
      });
   }

   /**
    * Maps each profile's unique id to its name, and gives an empty map for null or empty input.
    * Two profiles with the same unique id make Collectors.toMap throw IllegalStateException.
    */
   public static Map<String, String> buildProfileIdToName(Profile[] profiles) {
      return ArrayUtils.isEmpty(profiles)
               ? Collections.emptyMap()
               : Arrays.stream(profiles).collect(Collectors.toMap(
                        profile -> profile.profileId.uniqueId,
                        profile -> profile.name));
   }

}
