/*
 * Exposes one SRM site pair to orchestrator scripts: it lists and edits inventory mappings
 * (datacenter folders, resource pools, networks, test networks), IP customization rules and
 * placeholder datastores, and lists protection groups, recovery plans and root folders. Most
 * methods take the local SRM server from the deployment, cast it to CisSrmServer, ask it for
 * managed object references and wrap those in stubs through createStub. Read methods turn each
 * reference into an InventoryRef id of the form "vcHost_morefValue" and resolve it through a
 * finder from the session's FinderRegistry. Write methods build references with Util.createMoref
 * from an object's vcId and the GUID of the local or remote VC server. Stubs made through
 * getServiceInstanceContent are each preceded by a refreshRemoteSrm call on the deployment.
 */
package com.vmware.srm.o11n.model;

import com.vmware.o11n.plugin.sdk.annotation.VsoFinder;
import com.vmware.o11n.plugin.sdk.annotation.VsoMethod;
import com.vmware.o11n.plugin.sdk.annotation.VsoObject;
import com.vmware.o11n.plugin.sdk.annotation.VsoRelation;
import com.vmware.o11n.plugin.sdk.spring.InventoryRef;
import com.vmware.srm.o11n.connection.IServer;
import com.vmware.srm.o11n.connection.impl.cis.CisSrmServer;
import com.vmware.srm.o11n.connection.impl.cis.CisVcServer;
import com.vmware.srm.o11n.model.builder.DiscoverReplicatedDevicesTaskBuilder;
import com.vmware.srm.o11n.model.builder.SrmScriptingObjectBuilder;
import com.vmware.srm.o11n.model.finder.FinderRegistry;
import com.vmware.srm.o11n.model.finder.IScriptingObjectFinder;
import com.vmware.srm.o11n.util.ManagedObjectConstants;
import com.vmware.srm.o11n.util.Util;
import com.vmware.srm.o11n.util.pcutil.ObjectSpecBuilder;
import com.vmware.srm.o11n.util.pcutil.PCUtil;
import com.vmware.srm.o11n.util.pcutil.PcResult;
import com.vmware.vim.binding.drextapi.DiscoverDevicesTask;
import com.vmware.vim.binding.drextapi.IPMapping;
import com.vmware.vim.binding.drextapi.InventoryMapping;
import com.vmware.vim.binding.drextapi.IpSubnetMapper;
import com.vmware.vim.binding.drextapi.PlaceholderDatastoreManager;
import com.vmware.vim.binding.drextapi.Protection;
import com.vmware.vim.binding.drextapi.Recovery;
import com.vmware.vim.binding.drextapi.ServiceInstanceContent;
import com.vmware.vim.binding.drextapi.Storage;
import com.vmware.vim.binding.drextapi.WindowsIPSettings;
import com.vmware.vim.binding.drextapi.fault.ConnectionDownFault;
import com.vmware.vim.binding.drextapi.fault.InvalidArgument;
import com.vmware.vim.binding.drextapi.fault.InvalidPrimaryFolder;
import com.vmware.vim.binding.drextapi.fault.InvalidPrimaryNetwork;
import com.vmware.vim.binding.drextapi.fault.InvalidSecondaryFolder;
import com.vmware.vim.binding.drextapi.fault.InvalidSecondaryNetwork;
import com.vmware.vim.binding.drextapi.fault.IpMappingFault;
import com.vmware.vim.binding.drextapi.fault.NotAuthenticated;
import com.vmware.vim.binding.drextapi.fault.RemoteSiteNotAuthenticated;
import com.vmware.vim.binding.drextapi.fault.RemoteSiteNotEnabled;
import com.vmware.vim.binding.drextapi.fault.StringArgumentTooLong;
import com.vmware.vim.binding.drextapi.fault.UnknownPrimaryFolder;
import com.vmware.vim.binding.drextapi.fault.UnknownPrimaryNetwork;
import com.vmware.vim.binding.drextapi.fault.UnknownPrimaryResourcePool;
import com.vmware.vim.binding.drextapi.fault.UnknownSecondaryFolder;
import com.vmware.vim.binding.drextapi.fault.UnknownSecondaryNetwork;
import com.vmware.vim.binding.drextapi.fault.UnknownSecondaryResourcePool;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.ManagedEntity;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Registers the class as the finder type named by TYPE; instances are identified by getId(), and
 * the two relations link a site to its ProtectionFolder and RecoveryFolder children.
 */
@VsoFinder(
      name = Site.TYPE,
      image = "images/Sites-16x16.png",
      idAccessor = "getId()",
      relations = {
              @VsoRelation(name = "ProtectionFolder", type = "ProtectionFolder"),
              @VsoRelation(name = "RecoveryFolder", type = "RecoveryFolder")
      })
@VsoObject(description = "Represents SRM Site object")
public class Site extends ScriptingObjectExt {

   // Used inside the VsoFinder annotation, so it has to stay a compile-time constant.
   public static final String TYPE = "Site";
   public static final String IP_DELIMITER = ";";
   // Joins a VC host and a moref value into a finder id in the pair methods; the single-list
   // methods write the same character as a literal "_", so changing only this constant makes the
   // two id forms disagree.
   private static final String SEPARATOR = "_";

   public static final String SLASH = "/";

   @VsoMethod(description = "URL of the remote lookup service")
   public String getRemoteLsUrl() {
      // Only the host component of the remote lookup service URI is returned, not its scheme, port
      // or path; a deployment without a remote URI yields null.
      URI remoteLsUri = getDeployment().getRemoteLsUri();
      return remoteLsUri != null ? remoteLsUri.getHost() : null;
   }

   @VsoMethod(description = "URL of the remote VC")
   public String getRemoteVcUrl() {
      // Unlike getRemoteLsUrl, this returns the whole URI text, or null when the deployment has
      // none.
      URI remoteVcUri = getDeployment().getRemoteVcUri();
      return remoteVcUri != null ? remoteVcUri.toString() : null;
   }

   @VsoMethod(description = "Login SRM site via user and password")
   public void login(String username, String password) {
      // The credentials go straight to the deployment, which logs into the remote servers; nothing
      // is kept on this object.
      getDeployment().loginRemoteServers(username, password);
   }

   @VsoMethod(description = "Discover Replicated Devices")
   public ScriptingObjectTask<DiscoverDevicesTask> discoverDevices() {
      // The cast throws ClassCastException if the deployment's local server is any other IServer
      // implementation; every method here that casts the local server relies on this.
      CisSrmServer srmServer = (CisSrmServer) getLocalSrmServer();
      Storage storage = srmServer.getStorage();
      // Starts device discovery on the local SRM storage manager and returns at once with the
      // reference of the server-side task.
      ManagedObjectReference discoverDevicesTaskMor = storage.discoverDevices();
      DiscoverDevicesTask discoverDevicesTask = srmServer.createStub(DiscoverDevicesTask.class,
              discoverDevicesTaskMor);
      DiscoverReplicatedDevicesTask discoverReplicatedDevicesTask = new
              DiscoverReplicatedDevicesTask();
      // The task's moref value is passed twice to the builder, and the stub is passed so the
      // scripting object can follow the running server task.
      DiscoverReplicatedDevicesTaskBuilder.build(discoverReplicatedDevicesTask,
              discoverDevicesTask._getRef().getValue(), discoverDevicesTask._getRef().getValue
              (), discoverDevicesTask);
      // The task is registered in the session inventory under "ScriptingObjectTask" before it is
      // returned to the caller.
      getSession().getInventory().addToInventory("ScriptingObjectTask",
              discoverReplicatedDevicesTask);
      return discoverReplicatedDevicesTask;
   }

   @VsoMethod(description = "Create folder mapping")
   public void addFolderMapping(LocalDatacenter local, RemoteDatacenter remote)
         throws ConnectionDownFault, InvalidPrimaryFolder, InvalidSecondaryFolder, NotAuthenticated,
         UnknownPrimaryFolder, UnknownSecondaryFolder {
      // Both sides are typed as Folder even though the arguments are datacenters; the local
      // reference carries the local VC GUID and the remote one the remote VC GUID. Faults raised
      // by SRM, such as an unknown or invalid folder, propagate unchanged.
      createInventoryMapping().addFolderMapping(Util.createMoref(Folder.class, local.getVcId(),
                      getLocalVcServer().getServerGuid()),
              Util.createMoref(Folder.class, remote.getVcId(), getRemoteVcServer().getServerGuid()));
   }

   @VsoMethod(description = "Create resource mapping")
   public void addResourceMapping(LocalResourcePool local, RemoteResourcePool remote)
         throws ConnectionDownFault, NotAuthenticated, UnknownPrimaryResourcePool,
         UnknownSecondaryResourcePool {
      // Both references pass through getResourcePoolMoRefType, so a host or cluster chosen as the
      // target is sent to SRM typed as a resource pool.
      createInventoryMapping().addResourcePoolMapping(
              Util.createMoref(getResourcePoolMoRefType(local), local.getVcId(),
                      getLocalVcServer().getServerGuid()),
              Util.createMoref(getResourcePoolMoRefType(remote), remote.getVcId(),
                      getRemoteVcServer().getServerGuid()));
   }

   @VsoMethod(description = "Create network mapping")
   public void addNetworkMapping(LocalNetwork local, RemoteNetwork remote)
         throws ConnectionDownFault, InvalidPrimaryNetwork, InvalidSecondaryNetwork,
         NotAuthenticated, UnknownPrimaryNetwork, UnknownSecondaryNetwork {
      // Unlike folders and resource pools, networks keep their own mor type, so standard and
      // distributed port group networks both pass through.
      createInventoryMapping().addNetworkMapping(Util.createMoref(local.getMorType(), local.getVcId(),
                      getLocalVcServer().getServerGuid()),
              Util.createMoref(remote.getMorType(), remote.getVcId(), getRemoteVcServer().getServerGuid
                      ()));
   }

   @VsoMethod(description = "Create test network mapping")
   public void addTestNetworkMapping(RemoteNetwork remote, RemoteNetwork testNetwork)
         throws ConnectionDownFault, InvalidSecondaryNetwork, RemoteSiteNotAuthenticated,
         UnknownSecondaryNetwork {
      // Both references carry the remote VC GUID, because the network being mapped and its test
      // network both live on the recovery side.
      createInventoryMapping().addTestNetworkMapping(
              Util.createMoref(remote.getMorType(), remote.getVcId(), getRemoteVcServer().getServerGuid
                      ()),
              Util.createMoref(testNetwork.getMorType(), testNetwork.getVcId(),
                      getRemoteVcServer().getServerGuid()));
   }

   @VsoMethod(description = "Remove folder mapping")
   public void removeFolderMapping(LocalDatacenter local) throws ConnectionDownFault {
      // Removal is keyed only by the primary (local) folder reference; SRM drops whatever
      // secondary it was mapped to.
      createInventoryMapping().removeFolderMapping(
              Util.createMoref(Folder.class, local.getVcId(), getLocalVcServer().getServerGuid()));
   }

   @VsoMethod(description = "Remove resource mapping")
   public void removeResourceMapping(LocalResourcePool local) throws ConnectionDownFault {
      // The same host-or-cluster normalisation as addResourceMapping applies here, so the removal
      // key matches the reference that was added.
      createInventoryMapping().removeResourcePoolMapping(
              Util.createMoref(getResourcePoolMoRefType(local), local.getVcId(),
                      getLocalVcServer().getServerGuid()));
   }

   @VsoMethod(description = "Remove network mapping")
   public void removeNetworkMapping(LocalNetwork local) throws ConnectionDownFault {
      // Only the local network reference is needed; its mapping is removed whatever remote network
      // it pointed to.
      createInventoryMapping().removeNetworkMapping(
              Util.createMoref(local.getMorType(), local.getVcId(), getLocalVcServer().getServerGuid()));
   }

   @VsoMethod(description = "Remove test network mapping")
   public void removeTestNetworkMapping(RemoteNetwork remote) throws ConnectionDownFault {
      // Test network mappings are keyed by the remote network, so the remote VC GUID qualifies the
      // reference.
      createInventoryMapping().removeTestNetworkMapping(
              Util.createMoref(remote.getMorType(), remote.getVcId(), getRemoteVcServer().getServerGuid
                      ()));
   }

   @VsoMethod(description = "Returns all ProtectionGroups in this Site")
   public List<ProtectionGroup> getProtectionGroups() {
      // Keeps only groups whose operational location is the protected site, so groups visible here
      // that operate from the other site are left out.
      CisSrmServer srmServer = (CisSrmServer) getLocalSrmServer();
      ManagedObjectReference[] protectionGroupArray = srmServer.getProtectionGroupArray();
      List<ManagedObjectReference> localProtectionGroupList = new ArrayList<>();
      // A null array from the server means no groups; a fresh empty list is returned without
      // touching the inventory.
      if (protectionGroupArray == null) {
         return new ArrayList<>();
      }

      for (ManagedObjectReference protectionGroupMor : protectionGroupArray) {
         // One stub and one getOperationalLocation round-trip are made per group, so the cost
         // grows with the number of groups.
         com.vmware.vim.binding.drextapi.ProtectionGroup protectionGroup = srmServer.createStub(
                 com.vmware.vim.binding.drextapi.ProtectionGroup.class, protectionGroupMor);
         // The server property is a string, so it is compared with the enum constant's toString
         // rather than with the enum itself.
         if (protectionGroup.getOperationalLocation().equals(
                 com.vmware.vim.binding.drextapi.ProtectionGroup.OperationalLocation
                         .inProtectedSite.toString())) {
            localProtectionGroupList.add(protectionGroupMor);
         }
      }

      // The filtered references are converted to ProtectionGroup scripting objects by the
      // inventory, tagged with this site's deployment id.
      return getSession().getInventory().createProtectionGroupArray(srmServer,
              localProtectionGroupList.toArray(
                      new ManagedObjectReference[localProtectionGroupList.size()]),
              getDeploymentId());
   }

   @VsoMethod(description = "Returns all RecoveryPlans in this Site")
   public List<RecoveryPlan> getRecoveryPlans() {
      // Unlike getProtectionGroups, no location filter is applied: every plan the local server
      // lists is returned.
      List<RecoveryPlan> recoveryPlanList = new ArrayList<>();
      CisSrmServer srmServer = (CisSrmServer) getLocalSrmServer();
      ManagedObjectReference[] recoveryPlanArray = srmServer.getRecoveryPlanArray();
      if (recoveryPlanArray == null) {
         return recoveryPlanList;
      }
      for (ManagedObjectReference recoveryPlanMor : recoveryPlanArray) {
         com.vmware.vim.binding.drextapi.RecoveryPlan recoveryPlan = srmServer.createStub(
                 com.vmware.vim.binding.drextapi.RecoveryPlan.class,
                 recoveryPlanMor);
         // One getInfo call per plan supplies the display name; the moref value becomes the object
         // id.
         com.vmware.vim.binding.drextapi.RecoveryPlan.Info info = recoveryPlan.getInfo();
         RecoveryPlan recoveryPlanScriptingObject = new RecoveryPlan();

         // These RecoveryPlan objects are built directly and, unlike the datastore objects further
         // down, are not added to the session inventory here.
         SrmScriptingObjectBuilder.buildSrmScriptingObject(recoveryPlanScriptingObject,
                 recoveryPlanMor.getValue(),
                 info.name,
                 getDeploymentId(),
                 getSession());

         recoveryPlanList.add(recoveryPlanScriptingObject);
      }
      return recoveryPlanList;
   }

   @VsoMethod(description = "Returns all NetworkMappings in this Site")
   public List<LocalNetwork> getNetworkMappings() {
      List<LocalNetwork> netList = new ArrayList<>();
      CisSrmServer srmServer = (CisSrmServer) getLocalSrmServer();
      Protection protection = srmServer.getProtection();
      // Reads the flat mapping summary from the Protection object; getNetworkMappingPairs uses a
      // different source, the InventoryMapping stub.
      Protection.InventoryMappingInfo inventoryMappingInfo = protection.listInventoryMappings();
      ManagedObjectReference[] networkMors = null;
      // The assignment inside the condition captures the networks array only when the summary
      // exists; if either is null the empty list created above is returned.
      if (inventoryMappingInfo != null && (networkMors = inventoryMappingInfo.networks) != null) {
         FinderRegistry finderRegistry = getSession().getFinderRegistry();
         IScriptingObjectFinder localNetworkFinder = finderRegistry.
                 getFinder("LocalNetwork");
         // Ids use the host of the local VC URI: host "vc-a" and moref "network-12" give the id
         // "vc-a_network-12".
         String vcUriHost = getLocalVcServer().getServerUri().getHost();
         List<InventoryRef> refList = new ArrayList<>();
         for (ManagedObjectReference networkMor : networkMors) {
            InventoryRef ref = InventoryRef
                    .valueOf("LocalNetwork", vcUriHost + "_" + networkMor.getValue());
            refList.add(ref);
         }
         // All ids are resolved in one multiFindSameType call instead of one find per network.
         netList = localNetworkFinder.multiFindSameType("LocalNetwork", refList);
         return netList;
      }
      return netList;
   }

   @VsoMethod(description = "Returns all NetworkMapping pairs in this Site")
   public List<List<? extends MappingScriptingObject>> getNetworkMappingPairs() {
      List<List<? extends MappingScriptingObject>> networkMappingPairsList = new ArrayList<>();
      CisSrmServer srmServer = (CisSrmServer) getLocalSrmServer();
      // Pairs come from the InventoryMapping stub, whose entries carry both the primary and
      // secondary objects.
      com.vmware.vim.binding.drextapi.InventoryMapping inventoryMapping
            = srmServer.getInventoryMapping();
      com.vmware.vim.binding.drextapi.InventoryMapping.NetworkMapping[] networkMappingPairs
            = inventoryMapping.getNetworkMappings();
      // ArrayUtils.isEmpty is true for both null and zero length, so either case returns the empty
      // list before any finder is looked up.
      if (ArrayUtils.isEmpty(networkMappingPairs)) {
         return networkMappingPairsList;
      }

      FinderRegistry finderRegistry = getSession().getFinderRegistry();
      IScriptingObjectFinder localNetworkMappingFinder = finderRegistry.
              getFinder("LocalNetwork");
      IScriptingObjectFinder remoteNetworkMappingFinder = finderRegistry.
              getFinder("RemoteNetwork");
      // Both VC hosts are read once before the loop; each getServerUri call assumes the remote VC
      // server is available.
      String localVcUriHost =
              getLocalVcServer().getServerUri().getHost();
      String remoteVcUriHost =
              getRemoteVcServer().getServerUri().getHost();

      for (com.vmware.vim.binding.drextapi.InventoryMapping.NetworkMapping networkMappingPair
            : networkMappingPairs) {
         InventoryRef localRef = InventoryRef
                 .valueOf("LocalNetwork", localVcUriHost + SEPARATOR + networkMappingPair
                                 .getPrimaryObject().getValue());
         // A missing secondary becomes the empty string, so the remote id is just "remoteHost_"
         // and whatever the finder returns for it fills the second slot.
         String secondaryObjectValue = networkMappingPair.getSecondaryObject() != null
                 ? networkMappingPair.getSecondaryObject().getValue() : "";
         InventoryRef remoteRef = InventoryRef
                 .valueOf("RemoteNetwork", remoteVcUriHost + SEPARATOR + secondaryObjectValue);

         // Each inner list always has two entries in fixed order: index 0 is the local network,
         // index 1 the remote one.
         List<MappingScriptingObject> networkPair = new ArrayList<>();
         // Finder results are cast to MappingScriptingObject; find may hand back an object of any
         // ScriptingObject kind, so a finder that returns another type causes a ClassCastException
         // here.
         networkPair.add((MappingScriptingObject) localNetworkMappingFinder.find(localRef));
         networkPair.add((MappingScriptingObject) remoteNetworkMappingFinder.find(remoteRef));
         networkMappingPairsList.add(networkPair);
      }

      return networkMappingPairsList;
   }

   @VsoMethod(description = "Returns all TestNetworkMappings in this Site")
   public List<RemoteNetwork> getTestNetworkMappings() {
      List<RemoteNetwork> testNetList = new ArrayList<>();
      CisSrmServer srmServer = (CisSrmServer) getLocalSrmServer();
      Protection protection = srmServer.getProtection();
      // Test networks come from the same Protection summary as getNetworkMappings, but from its
      // testNetworks field.
      Protection.InventoryMappingInfo inventoryMappingInfo = protection.listInventoryMappings();
      ManagedObjectReference[] testNetworkMors;
      if (inventoryMappingInfo != null && (testNetworkMors = inventoryMappingInfo.testNetworks)
              != null) {
         FinderRegistry finderRegistry = getSession().getFinderRegistry();
         IScriptingObjectFinder remoteNetworkFinder = finderRegistry.
                 getFinder("RemoteNetwork");
         // The remote VC host is used because test networks belong to the recovery side, e.g.
         // "vc-b_network-30".
         String vcUriHost = getRemoteVcServer().getServerUri().getHost();
         List<InventoryRef> refList = new ArrayList<>();
         for (ManagedObjectReference testNetworkMor : testNetworkMors) {
            InventoryRef ref = InventoryRef
                    .valueOf("RemoteNetwork", vcUriHost + "_" + testNetworkMor.getValue());
            refList.add(ref);
         }
         // Resolved in one batch through the RemoteNetwork finder; a null summary or field leaves
         // the list empty.
         testNetList = remoteNetworkFinder.multiFindSameType("RemoteNetwork", refList);
         return testNetList;
      }
      return testNetList;
   }

   @VsoMethod(description = "Returns all TestNetworkMapping pairs in this Site")
   public List<List<? extends MappingScriptingObject>> getTestNetworkMappingPairs() {
      List<List<? extends MappingScriptingObject>> testNetworkMappingPairsList = new ArrayList<>();
      CisSrmServer srmServer = (CisSrmServer) getLocalSrmServer();
      com.vmware.vim.binding.drextapi.InventoryMapping inventoryMapping
            = srmServer.getInventoryMapping();
      com.vmware.vim.binding.drextapi.InventoryMapping.TestNetworkMapping[] testNetworkMappingPairs
            = inventoryMapping.getTestNetworkMappings();
      if (ArrayUtils.isEmpty(testNetworkMappingPairs)) {
         return testNetworkMappingPairsList;
      }

      FinderRegistry finderRegistry = getSession().getFinderRegistry();
      // Only the RemoteNetwork finder is needed: both members of each test pair are recovery-side
      // networks on the same VC.
      IScriptingObjectFinder remoteNetworkMappingFinder = finderRegistry.
              getFinder("RemoteNetwork");
      String remoteVcUriHost =
              getRemoteVcServer().getServerUri().getHost();

      for (com.vmware.vim.binding.drextapi.InventoryMapping.TestNetworkMapping testNetworkMappingPair
            : testNetworkMappingPairs) {
         // The mapping key is the recovery network being mapped; it becomes index 0 of the pair.
         InventoryRef firstRef = InventoryRef
                 .valueOf("RemoteNetwork", remoteVcUriHost + SEPARATOR
                         + testNetworkMappingPair.getKey().getValue());
         // A missing test network yields the id "remoteHost_", resolved like any other id, and
         // fills index 1.
         String testNetworkValue = testNetworkMappingPair.getTestNetwork() != null
                 ? testNetworkMappingPair.getTestNetwork().getValue() : "";
         InventoryRef secondRef = InventoryRef
                 .valueOf("RemoteNetwork", remoteVcUriHost + SEPARATOR + testNetworkValue);

         List<MappingScriptingObject> testNetworkPair = new ArrayList<>();
         testNetworkPair.add((MappingScriptingObject) remoteNetworkMappingFinder.find(firstRef));
         testNetworkPair.add((MappingScriptingObject) remoteNetworkMappingFinder.find(secondRef));
         testNetworkMappingPairsList.add(testNetworkPair);
      }

      return testNetworkMappingPairsList;
   }

   @VsoMethod(description = "Returns all ResourcePoolMappings in this Site")
   public List<LocalResourcePool> getResourcePoolMappings() {
      List<LocalResourcePool> resourcePoolList = new ArrayList<>();
      CisSrmServer srmServer = (CisSrmServer) getLocalSrmServer();
      Protection protection = srmServer.getProtection();
      // Resource pools come from the pools field of the Protection summary and are resolved as
      // local pools on the local VC host.
      Protection.InventoryMappingInfo inventoryMappingInfo = protection.listInventoryMappings();
      ManagedObjectReference[] resourcePoolMors = null;
      if (inventoryMappingInfo != null && (resourcePoolMors = inventoryMappingInfo.pools) != null) {
         FinderRegistry finderRegistry = getSession().getFinderRegistry();
         IScriptingObjectFinder localResourcePoolFinder =
                 finderRegistry.getFinder("LocalResourcePool");
         String vcUriHost = getLocalVcServer().getServerUri().getHost();
         List<InventoryRef> refList = new ArrayList<>();
         for (ManagedObjectReference resourcePoolMor : resourcePoolMors) {
            InventoryRef ref = InventoryRef
                    .valueOf("LocalResourcePool", vcUriHost + "_" + resourcePoolMor.getValue());
            refList.add(ref);
         }
         // Whatever the finder returns for the batch is returned as is; a null summary or pools
         // field keeps the empty list.
         resourcePoolList = localResourcePoolFinder
                 .multiFindSameType("LocalResourcePool", refList);
         return resourcePoolList;
      }
      return resourcePoolList;
   }

   @VsoMethod(description = "Returns all ResourcePoolMapping pairs in this Site")
   public List<List<? extends MappingScriptingObject>> getResourcePoolMappingPairs() {
      List<List<? extends MappingScriptingObject>> resourcePoolPairsList = new ArrayList<>();
      CisSrmServer srmServer = (CisSrmServer) getLocalSrmServer();
      com.vmware.vim.binding.drextapi.InventoryMapping inventoryMapping
            = srmServer.getInventoryMapping();
      // Pairs are read from the InventoryMapping stub; null or empty returns an empty list.
      com.vmware.vim.binding.drextapi.InventoryMapping.ResourcePoolMapping[] resourcePoolMappingPairs
            = inventoryMapping.getResourcePoolMappings();
      if (ArrayUtils.isEmpty(resourcePoolMappingPairs)) {
         return resourcePoolPairsList;
      }

      FinderRegistry finderRegistry = getSession().getFinderRegistry();
      IScriptingObjectFinder localResourcePoolFinder = finderRegistry.
              getFinder("LocalResourcePool");
      IScriptingObjectFinder remoteResourcePoolFinder = finderRegistry.
              getFinder("RemoteResourcePool");
      String localVcUriHost =
              getLocalVcServer().getServerUri().getHost();
      String remoteVcUriHost =
              getRemoteVcServer().getServerUri().getHost();

      for (com.vmware.vim.binding.drextapi.InventoryMapping.ResourcePoolMapping resourcePoolMappingPair
            : resourcePoolMappingPairs) {
         // The local pool id uses the local VC host and goes to the LocalResourcePool finder at
         // index 0 of the pair.
         InventoryRef localRef = InventoryRef
                 .valueOf("LocalResourcePool", localVcUriHost + SEPARATOR + resourcePoolMappingPair
                                 .getPrimaryObject().getValue());
         // A mapping without a secondary pool gives a remote id ending in the separator, passed to
         // the RemoteResourcePool finder like any other.
         String secondaryObjectValue = resourcePoolMappingPair.getSecondaryObject() != null
                 ? resourcePoolMappingPair.getSecondaryObject().getValue() : "";
         InventoryRef remoteRef = InventoryRef
                 .valueOf("RemoteResourcePool", remoteVcUriHost + SEPARATOR + secondaryObjectValue);

         List<MappingScriptingObject> resourcePoolPair = new ArrayList<>();
         resourcePoolPair.add((MappingScriptingObject) localResourcePoolFinder.find(localRef));
         resourcePoolPair.add((MappingScriptingObject) remoteResourcePoolFinder.find(remoteRef));
         resourcePoolPairsList.add(resourcePoolPair);
      }

      return resourcePoolPairsList;
   }

   @VsoMethod(description = "Returns all DatacenterMappings in this Site")
   public <T extends ManagedEntity> List<LocalDatacenter> getDatacenterMappings() {
      List<LocalDatacenter> datacenterList = new ArrayList<>();
      CisSrmServer srmServer = (CisSrmServer) getLocalSrmServer();
      Protection protection = srmServer.getProtection();
      Protection.InventoryMappingInfo inventoryMappingInfo = protection.listInventoryMappings();
      ManagedObjectReference[] datacenterMors = null;
      // The folders field of the summary supplies the references, and each one is looked up as a
      // LocalDatacenter, matching addFolderMapping, which sends datacenters to SRM as folders.
      if (inventoryMappingInfo != null && (datacenterMors = inventoryMappingInfo.folders) != null) {
         FinderRegistry finderRegistry = getSession().getFinderRegistry();
         IScriptingObjectFinder localDatacenterFinder =
                 finderRegistry.getFinder("LocalDatacenter");
         String vcUriHost = getLocalVcServer().getServerUri().getHost();
         List<InventoryRef> refList = new ArrayList<>();
         for (ManagedObjectReference datacenterMor : datacenterMors) {
            // Ids follow the same "localHost_value" form as the network and resource pool lists.
            InventoryRef ref = InventoryRef
                    .valueOf("LocalDatacenter", vcUriHost + "_" + datacenterMor.getValue());
            refList.add(ref);
         }
         datacenterList = localDatacenterFinder.multiFindSameType("LocalDatacenter", refList);
         return datacenterList;
      }
      return datacenterList;
   }

   @VsoMethod(description = "Returns all DatacenterMapping pairs in this Site")
   public List<List<? extends MappingScriptingObject>> getDatacenterMappingPairs() {
      List<List<? extends MappingScriptingObject>> datacenterPairsList = new ArrayList<>();
      CisSrmServer srmServer = (CisSrmServer) getLocalSrmServer();
      com.vmware.vim.binding.drextapi.InventoryMapping inventoryMapping
            = srmServer.getInventoryMapping();
      // Folder mappings are the pairs behind datacenter mappings; each becomes a [LocalDatacenter,
      // RemoteDatacenter] list.
      com.vmware.vim.binding.drextapi.InventoryMapping.FolderMapping[] folderMappingPairs
            = inventoryMapping.getFolderMappings();
      if (ArrayUtils.isEmpty(folderMappingPairs)) {
         return datacenterPairsList;
      }

      FinderRegistry finderRegistry = getSession().getFinderRegistry();
      IScriptingObjectFinder localDatacenterFinder = finderRegistry
              .getFinder("LocalDatacenter");
      IScriptingObjectFinder remoteDatacenterFinder = finderRegistry
              .getFinder("RemoteDatacenter");
      String localVcUriHost =
              getLocalVcServer().getServerUri().getHost();
      String remoteVcUriHost =
              getRemoteVcServer().getServerUri().getHost();

      for (com.vmware.vim.binding.drextapi.InventoryMapping.FolderMapping folderMappingPair
            : folderMappingPairs) {
         InventoryRef localRef = InventoryRef
                 .valueOf("LocalDatacenter", localVcUriHost + SEPARATOR + folderMappingPair
                                 .getPrimaryObject().getValue());
         // A null secondary folder becomes "" so the loop keeps going and still yields a two-entry
         // pair.
         String secondaryObjectValue = folderMappingPair.getSecondaryObject() != null
                 ? folderMappingPair.getSecondaryObject().getValue() : "";
         InventoryRef remoteRef = InventoryRef
                 .valueOf("RemoteDatacenter", remoteVcUriHost + SEPARATOR +
                         secondaryObjectValue);

         List<MappingScriptingObject> dataCenterPair = new ArrayList<>();
         dataCenterPair.add((MappingScriptingObject) localDatacenterFinder.find(localRef));
         dataCenterPair.add((MappingScriptingObject) remoteDatacenterFinder.find(remoteRef));
         datacenterPairsList.add(dataCenterPair);
      }

      return datacenterPairsList;
   }

   @VsoMethod(description = "Return protection root folder in this Site")
   public ProtectionFolder getProtectionRootFolder() {
      CisSrmServer srmServer = (CisSrmServer) getLocalSrmServer();
      Protection protection = srmServer.getProtection();
      // Uses the Protection object already held by the server rather than createProtection, so no
      // refreshRemoteSrm call happens on this path.
      ManagedObjectReference rootFolderMor = protection.getProtectionGroupRootFolder();
      ProtectionFolder protectionRootFolder = new ProtectionFolder();

      // The display name is always "Protection Groups"; only the id comes from the server.
      SrmScriptingObjectBuilder.buildSrmScriptingObject(protectionRootFolder,
              rootFolderMor.getValue(),
              "Protection Groups",
              getDeploymentId(),
              getSession());

      return protectionRootFolder;
   }

   @VsoMethod(description = "Return recovery root folder in this Site")
   public RecoveryFolder getRecoveryRootFolder() {
      CisSrmServer srmServer = (CisSrmServer) getLocalSrmServer();
      Recovery recovery = srmServer.getRecovery();
      // Mirrors getProtectionRootFolder on the recovery side, with the fixed name "Recovery
      // Plans".
      ManagedObjectReference rootFolderMor = recovery.getRecoveryPlanRootFolder();
      RecoveryFolder recoveryRootFolder = new RecoveryFolder();

      SrmScriptingObjectBuilder.buildSrmScriptingObject(recoveryRootFolder,
              rootFolderMor.getValue(),
              "Recovery Plans",
              getDeploymentId(),
              getSession());

      return recoveryRootFolder;
   }

   @VsoMethod(description = "Return local Datacenters in this Site")
   public List<ScriptingObject> getLocalDatacenters() {
      // This method and the five below hand the deployment to the session inventory and return
      // whatever list it builds; no SRM call is made here.
      return getSession().getInventory().getLocalDatacenters(getDeployment());
   }

   @VsoMethod(description = "Return remote Datacenters in this Site")
   public List<ScriptingObject> getRemoteDatacenters() {
      return getSession().getInventory().getRemoteDatacenters(getDeployment());
   }

   @VsoMethod(description = "Return local Networks in this Site")
   public List<ScriptingObject> getLocalNetworks() {
      return getSession().getInventory().getLocalNetworks(getDeployment());
   }

   @VsoMethod(description = "Return remote Networks in this Site")
   public List<ScriptingObject> getRemoteNetworks() {
      return getSession().getInventory().getRemoteNetworks(getDeployment());
   }

   @VsoMethod(description = "Return local Resource Pools in this Site")
   public List<ScriptingObject> getLocalResourcePools() {
      return getSession().getInventory().getLocalResourcePools(getDeployment());
   }

   @VsoMethod(description = "Return remote Resource Pools in this Site")
   public List<ScriptingObject> getRemoteResourcePools() {
      return getSession().getInventory().getRemoteResourcePools(getDeployment());
   }

   @VsoMethod(description = "Add IP customization")
   public void addIpCustomization(LocalNetwork local,
         NetworkIPCustomizationSpec ipCustomizationSpec)
         throws ConnectionDownFault, InvalidArgument, IpMappingFault, RemoteSiteNotEnabled,
         RemoteSiteNotAuthenticated, StringArgumentTooLong, UnknownPrimaryNetwork,
         UnknownSecondaryNetwork {
      // The local network reference is qualified with the local VC GUID and the network's own mor
      // type, the same form addNetworkMapping sends, so the lookup in findRemoteNetwork can match
      // it.
      ManagedObjectReference localNetworkRef = Util.createMoref(local.getMorType(), local.getVcId(),
              getLocalVcServer().getServerGuid());
      // The local network's vcId serves as both the mapping id and the rule id inside
      // constructIpMapping.
      IPMapping ipMapping = constructIpMapping(ipCustomizationSpec, local.getVcId());
      // If the local network has no network mapping, this is null and that null is what
      // addIpMapping receives.
      ManagedObjectReference remoteNetworkRef = findRemoteNetwork(localNetworkRef);
      // The subnet mapper is taken from the remote SRM server, so the rule is registered on the
      // peer site, not the local one.
      IpSubnetMapper ipSubnetMapper = createIpSubnetMapper();
      ipSubnetMapper.addIpMapping(localNetworkRef, remoteNetworkRef, ipMapping);
   }

   private IPMapping constructIpMapping(NetworkIPCustomizationSpec ipCustomizationSpec,
                                        String mappingId) {
      // The WINS array always has two slots, primary then secondary; a missing server stays as a
      // null slot.
      String wins[] = new String[] { ipCustomizationSpec.primaryWinsServer,
              ipCustomizationSpec.secondaryWinsServer };
      String[] gateway = ipCustomizationSpec.gateway != null ?
              ipCustomizationSpec.gateway.split(IP_DELIMITER)
              : ArrayUtils.EMPTY_STRING_ARRAY;
      String[] dnsAddresses = ipCustomizationSpec.dnsAddresses != null ? ipCustomizationSpec
              .dnsAddresses.split(IP_DELIMITER) : ArrayUtils.EMPTY_STRING_ARRAY;
      // Positional arguments: the gateway list, an empty second list, the DNS addresses, a null,
      // the WINS pair and a final null.
      WindowsIPSettings settings = new WindowsIPSettings(gateway, new String[] {},
              dnsAddresses, null, wins, null);
      String[] dnsSuffixes = ipCustomizationSpec.dnsSuffixes != null ? ipCustomizationSpec
              .dnsSuffixes.split(IP_DELIMITER) : ArrayUtils.EMPTY_STRING_ARRAY;
      IPMapping.SubnetRule rule = new IPMapping.SubnetRule(mappingId, ipCustomizationSpec
              .remoteSubnet + SLASH + ipCustomizationSpec.subnetPrefix,
              ipCustomizationSpec.localSubnet + SLASH + ipCustomizationSpec.subnetPrefix,
              settings, dnsSuffixes);
      // Each mapping built here has exactly one subnet rule.
      IPMapping.SubnetRule[] rules = new IPMapping.SubnetRule[]{rule};
      return new IPMapping(mappingId, rules);
   }

   @VsoMethod(description = "Remove IP customization")
   public void removeIpCustomization(LocalNetwork local) throws
           RemoteSiteNotEnabled {
      // A single-element array: every IP mapping stored for this one local network is removed from
      // the remote site's subnet mapper.
      ManagedObjectReference[] localNetworkRefs = new ManagedObjectReference[1];
      localNetworkRefs[0] = Util.createMoref(local.getMorType(), local.getVcId(),
              getLocalVcServer().getServerGuid());
      IpSubnetMapper ipSubnetMapper = createIpSubnetMapper();
      ipSubnetMapper.removeIpMappings(localNetworkRefs);
   }

   private ManagedObjectReference findRemoteNetwork(ManagedObjectReference localNetworkRef) {
      Protection protection = createProtection();
      // The summary returned here is discarded; the match uses the network mappings read from the
      // InventoryMapping stub on the next lines.
      protection.listInventoryMappings();
      // Both stubs come through getServiceInstanceContent, so this lookup triggers
      // refreshRemoteSrm twice.
      InventoryMapping inventoryMapping = createInventoryMapping();
      InventoryMapping.NetworkMapping[] networkMappings = inventoryMapping.getNetworkMappings();
      return getRemoteMappingRef(localNetworkRef, networkMappings);
   }

   private ManagedObjectReference getRemoteMappingRef(ManagedObjectReference localNetworkRef,
                                                      InventoryMapping.NetworkMapping[]
                                                            networkMappings) {
      // A null mapping array means no mappings exist, so there is no remote network and the result
      // is null.
      if (networkMappings == null) {
         return null;
      }
      // Linear scan; the first mapping whose primary object equals the local reference wins and
      // its secondary is returned, which may itself be null.
      for (InventoryMapping.NetworkMapping networkMapping : networkMappings) {
         ManagedObjectReference primaryObject = networkMapping.getPrimaryObject();
         if (localNetworkRef.equals(primaryObject)) {
            return networkMapping.getSecondaryObject();
         }
      }
      // Reached when no primary matches, e.g. the network has IP settings to add but no network
      // mapping yet.
      return null;
   }

   private Protection createProtection() {
      IServer srmServer = getLocalSrmServer();
      // The Protection reference comes from freshly fetched service content, not from the
      // Protection object the server already holds.
      ManagedObjectReference protectionMor = getServiceInstanceContent().getProtection();
      return srmServer.createStub(Protection.class, protectionMor);
   }

   private IpSubnetMapper createIpSubnetMapper() {
      // Only this helper goes to the remote SRM server; it reads that server's own service content
      // and does not call refreshRemoteSrm.
      IServer remoteSrmServer = getDeployment().getRemoteSrmServer();
      com.vmware.vim.binding.drextapi.ServiceInstance remoteServiceInstance =
              (com.vmware.vim.binding.drextapi.ServiceInstance) remoteSrmServer
              .getServiceInstance();
      ManagedObjectReference ipSubnetMapperMor = remoteServiceInstance.getContent()
              .getIpSubnetMapper();
      return remoteSrmServer.createStub(IpSubnetMapper.class, ipSubnetMapperMor);
   }

   private InventoryMapping createInventoryMapping() {
      IServer srmServer = getLocalSrmServer();
      // A new stub is built on every call, so each mapping method pays one refreshRemoteSrm and
      // one content fetch before its SRM call.
      ManagedObjectReference inventoryMappingMor = getServiceInstanceContent()
            .getInventoryMapping();
      return srmServer.createStub(InventoryMapping.class, inventoryMappingMor);
   }

   private ServiceInstanceContent getServiceInstanceContent() {
      IServer srmServer = getLocalSrmServer();
      // The refresh runs before the local content is read, so every stub obtained through this
      // helper is preceded by it.
      getDeployment().refreshRemoteSrm();
      com.vmware.vim.binding.drextapi.ServiceInstance serviceInstance =
              (com.vmware.vim.binding.drextapi.ServiceInstance) srmServer.getServiceInstance();
      // The cast assumes the local server's service instance is the drextapi variant; any other
      // type throws ClassCastException.
      return serviceInstance.getContent();
   }

   private <E extends MappingScriptingObject> String getResourcePoolMoRefType(E resourcePool) {
      String resourcePoolMoRefType = resourcePool.getMorType();
      // A host or cluster chosen as a resource target is retyped as a resource pool while keeping
      // its vcId; any other mor type passes through unchanged.
      if (resourcePoolMoRefType.equals(ManagedObjectConstants.HOST)
            || resourcePoolMoRefType.equals(ManagedObjectConstants.CLUSTER_COMPUTE_RESOURCE)) {
         resourcePoolMoRefType = ManagedObjectConstants.RESOURCE_POOL;
      }
      return resourcePoolMoRefType;
   }

   @VsoMethod(description = "Assigns the supplied datastores as Placeholder Datastores")
   public void addPlaceHolderDatastores(List<UnreplicatedDatastore> datastores) {
      PlaceholderDatastoreManager placeholderDatastoreManager = createPlaceholderDatastoreManager();
      // References are collected in list order and sent in one call; an empty list sends an empty
      // array.
      ManagedObjectReference[] datastoreRefs = datastores.stream()
              .map(UnreplicatedDatastore::getRef)
              .toArray(ManagedObjectReference[]::new);
      placeholderDatastoreManager.addDatastore(datastoreRefs);
   }

   private PlaceholderDatastoreManager createPlaceholderDatastoreManager() {
      // Goes through getServiceInstanceContent like the other local stubs, so the remote SRM is
      // refreshed first.
      ManagedObjectReference placeholderDatastoreMor = getServiceInstanceContent()
              .getPlaceholderDatastoreManager();
      return getLocalSrmServer().createStub(PlaceholderDatastoreManager.class,
              placeholderDatastoreMor);
   }

   @VsoMethod(description = "Get all datastores suitable for Placeholder Datastores")
   public List<ScriptingObject> getUnreplicatedDatastores() {
      // The result covers every Datastore and StoragePod reachable from the local VC root; this
      // method applies no replication filter of its own.
      PcResult pcResult = getAllDatastores();
      List<ScriptingObject> allUnreplicatedDatastores = new ArrayList<>();

      for (ManagedObjectReference dsRef : pcResult.getMoRefs()) {
         UnreplicatedDatastore currentDatastore = new UnreplicatedDatastore();
         SrmScriptingObjectBuilder.buildSrmScriptingObject(currentDatastore,
                 dsRef.getValue(),
                 (String) pcResult.getProperty(dsRef, "name"),
                 getDeploymentId(),
                 getSession());
         // The raw reference is stored so addPlaceHolderDatastores can send it back to SRM without
         // another lookup.
         currentDatastore.setRef(dsRef);
         // Each datastore is registered in the session inventory as it is built, so repeated calls
         // register it again.
         getSession().getInventory()
               .addToInventory("UnreplicatedDatastore", currentDatastore);
         allUnreplicatedDatastores.add(currentDatastore);
      }

      return allUnreplicatedDatastores;
   }

   @VsoMethod(description = "Get all Placeholder Datastores")
   public List<ScriptingObject> getPlaceholderDatastores() {
      PlaceholderDatastoreManager placeholderDatastoreManager = createPlaceholderDatastoreManager();
      PlaceholderDatastoreManager.PlaceholderDatastoreInfo[] placeholderDatastoreInfoList =
              placeholderDatastoreManager.getPlaceholderDatastores();

      // A null or empty array from the manager returns an empty list immediately.
      if (ArrayUtils.isEmpty(placeholderDatastoreInfoList)) {
         return new ArrayList<>();
      }

      return Arrays.stream(placeholderDatastoreInfoList)
              .map(dsInfo -> {
                 PlaceholderDatastore psDatastore = new PlaceholderDatastore();
                 // Id and name come straight from the info entry; the key reference is also kept
                 // for removePlaceHolderDatastores.
                 SrmScriptingObjectBuilder.buildSrmScriptingObject(psDatastore,
                         dsInfo.getKey().getValue(),
                         dsInfo.getName(),
                         getDeploymentId(),
                         getSession());
                 psDatastore.setRef(dsInfo.getKey());
                 getSession().getInventory()
                         .addToInventory("PlaceholderDatastore", psDatastore);
                 return psDatastore;
              })
              .collect(Collectors.toList());
   }

   @VsoMethod(description = "Removes the supplied datastores from the placeholder datastores pool")
   public void removePlaceHolderDatastores(List<PlaceholderDatastore> datastores) {
      PlaceholderDatastoreManager placeholderDatastoreManager = createPlaceholderDatastoreManager();
      // Sends the references stored by getPlaceholderDatastores, in list order, in a single
      // removeDatastore call.
      ManagedObjectReference[] datastoreRefs = datastores.stream()
              .map(PlaceholderDatastore::getRef)
              .toArray(ManagedObjectReference[]::new);
      placeholderDatastoreManager.removeDatastore(datastoreRefs);
   }

   private PcResult getAllDatastores() {
      // Both datastores and storage pods are collected, each with its summary and name properties.
      PropertyCollector.PropertySpec dsPropertySpec = new PropertyCollector.PropertySpec(
              PCUtil.getTypeName("Datastore"), false, new String[]{"summary", "name"});
      PropertyCollector.PropertySpec spPropertySpec = new PropertyCollector.PropertySpec(
              PCUtil.getTypeName("StoragePod"), false, new String[]{"summary", "name"});

      // The traversal starts at the root folder of the local VC, so only objects of that VC are
      // returned.
      ManagedObjectReference startingNode = ((CisVcServer) getLocalVcServer()).getServiceInstance()
              .getContent().getRootFolder();
      ObjectSpecBuilder specBuilder = new ObjectSpecBuilder(startingNode, true);

      // Build the traversal spec to traverse from the root to each datacenter
      ObjectSpecBuilder.TraversalSpecBuilder childrenTraversal = specBuilder.traverseTo("childEntity");
      // From a Datacenter the walk continues into its datastoreFolder, where datastores and
      // storage pods live.
      ObjectSpecBuilder.TraversalSpecBuilder dcTraversal = childrenTraversal
              .traverseTo("Datacenter", "datastoreFolder", true);
      // The three loops let the walk recurse: folders inside folders, datacenters inside folders,
      // and folders again inside each datastoreFolder; without them only the first level would be
      // visited.
      childrenTraversal.loopTo(childrenTraversal.getName());
      childrenTraversal.loopTo(dcTraversal.getName());
      dcTraversal.loopTo(childrenTraversal.getName());

      PropertyCollector.FilterSpec filterSpec = new PropertyCollector.FilterSpec(
              new PropertyCollector.PropertySpec[]{dsPropertySpec, spPropertySpec},
              new PropertyCollector.ObjectSpec[]{specBuilder.build()}, true);

      // A single property retrieval against the local VC returns both the references and their
      // collected properties.
      return PCUtil.retrieveProperties(getLocalVcServer(), filterSpec);
   }
}
