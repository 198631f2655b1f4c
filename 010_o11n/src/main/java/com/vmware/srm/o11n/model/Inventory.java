/*
 * Caches scripting objects by type name and then by id, and builds them from SRM and vCenter data,
 * all tied to the session from getSession. listSites builds a Site for each deployment and caches
 * the list under "Site". The save methods fetch a protection group or recovery plan through a
 * stub, build its scripting object and cache it under its type. getScriptingObject and getSites
 * read that cache back. The datacenter, network and resource-pool methods only return freshly
 * built lists and never touch the cache.
 */
package com.vmware.srm.o11n.model;

import com.vmware.o11n.plugin.sdk.annotation.VsoObject;
import com.vmware.srm.o11n.connection.IDeployment;
import com.vmware.srm.o11n.connection.IServer;
import com.vmware.srm.o11n.model.builder.DatacenterScriptingObjectBuilder;
import com.vmware.srm.o11n.model.builder.NetworkScriptingObjectBuilder;
import com.vmware.srm.o11n.model.builder.ResourcePoolScriptingObjectBuilder;
import com.vmware.srm.o11n.model.builder.SrmScriptingObjectBuilder;
import com.vmware.vim.binding.drextapi.ServiceInstance;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@VsoObject(description = "Represents root of the inventory tree")
public class Inventory extends ScriptingObjectExt {

   public static final String TYPE = "Inventory";

   private static final Logger _logger = LoggerFactory.getLogger(Inventory.class);

   /**
    * The outer key is a type name such as "Site" or "ProtectedVm", and each inner map goes from
    * object id to object. Reads cast the values without a check, so each type name must only ever
    * hold one class.
    */
   private final ConcurrentMap<String, Map<String, ? extends ScriptingObject>> _inventoryMap = new ConcurrentHashMap<String, Map<String, ? extends ScriptingObject>>();

   /**
    * The site's id and deployment id both take the deployment's id, and its name comes from the
    * local SRM server's site info. The cast fails if the server returns another type, and any
    * exception goes up to listSites.
    */
   private Site createSite(IDeployment deployment) {
      IServer srmServer = deployment.getLocalSrmServer();
      Site siteScriptingObject = new Site();
      siteScriptingObject.setId(deployment.getId());
      siteScriptingObject.setSession(getSession());
      siteScriptingObject.setDeploymentId(deployment.getId());
      ServiceInstance serviceInstance = (ServiceInstance) srmServer.getServiceInstance();
      siteScriptingObject.setName(serviceInstance.getLocalSiteInfo().getSiteName());
      return siteScriptingObject;
   }

   public List<Site> listSites() {
      Collection<IDeployment> deployments = getSession().listDeployments();

      List<Site> listSites = new ArrayList<Site>(deployments.size());

      // A deployment whose site cannot be built is logged and left out, so the list can be shorter
      // than the number of deployments.
      for (IDeployment deployment : deployments) {
         try {
            listSites.add(createSite(deployment));
         } catch (Exception e) {
            _logger.error("Failed to load SRM Site", e);
         }
      }

      // Only the first call fills the cache. For example, if the first call caches sites A and B,
      // a later call that finds A, B and C returns all three, but getSites still yields only A and
      // B.
      addToInventory("Site", listSites);

      return listSites;
   }

   /**
    * Returns null, not an empty collection, until listSites has run once. The values view reflects
    * later changes to the cached map.
    */
   public Collection<Site> getSites() {
      Map<String, Site> siteMap = (Map<String, Site>) _inventoryMap.get("Site");
      if (siteMap == null) {
         return null;
      }

      return siteMap.values();
   }

   /**
    * Leaves an existing map for this type untouched. Otherwise it builds a new map keyed by id,
    * where a later duplicate id overwrites an earlier one. A null id throws, because
    * ConcurrentHashMap rejects null keys.
    */
   private  <T extends ScriptingObject> void addToInventory(String type, List<T> soList) {
      Map<String, T> soMap = (Map<String, T>) _inventoryMap.get(type);
      if (soMap != null) {
         return;
      }

      soMap = new ConcurrentHashMap<String, T>(soList.size());

      for (T so : soList) {
         soMap.put(so.getId(), so);
      }

      // The check above and this store are separate steps; putIfAbsent keeps a map that another
      // thread stored in between, and this map is then dropped.
      _inventoryMap.putIfAbsent(type, soMap);
   }

   /**
    * Adds or replaces one object. putIfAbsent creates the type's map only if none exists, and the
    * code then writes into whichever map is stored, so concurrent callers for one type share a
    * single map. An object with an existing id replaces the old one.
    */
   public  <T extends ScriptingObject> void addToInventory(String type, T so) {
      String id = so.getId();
      Map<String, T> soMap = new ConcurrentHashMap<String, T>();
      Map<String, T> oldSoMap = (Map<String, T>) _inventoryMap.putIfAbsent(type, soMap);
      if (oldSoMap != null) {
         soMap = oldSoMap;
      }
      soMap.put(id, so);
   }

   /**
    * Returns null when either the type or the id is unknown. Because the cast is unchecked, asking
    * for the wrong T fails only where the caller assigns the result.
    */
   public <T extends ScriptingObject> T getScriptingObject(String type, String id) {
      Map<String, T> soMap = (Map<String, T>) _inventoryMap.get(type);
      if (soMap == null) {
         return null;
      }

      return (T) soMap.get(id);
   }

   /**
    * A null VM array gives an empty list. Each VM's id is the value of its managed object
    * reference, and it is also cached under "ProtectedVm".
    */
   List<ProtectedVm> createProtectedVmList(com.vmware.vim.binding.drextapi.ProtectionGroup protectionGroup,
         String deploymentId) {
      List<ProtectedVm> protectedVmList = new ArrayList<ProtectedVm>();
      com.vmware.vim.binding.drextapi.ProtectionGroup.ProtectedVm[] protectedVmArray = protectionGroup.listProtectedVms();
      if (protectedVmArray != null) {
         for (com.vmware.vim.binding.drextapi.ProtectionGroup.ProtectedVm protectedVm : protectedVmArray) {
            protectedVmList.add(saveProtectedVmList(protectedVm.vm.getValue(), protectedVm.vmName, deploymentId));
         }
      }
      return protectedVmList;
   }

   /**
    * A null array gives an empty list. Each reference makes a remote getInfo call through
    * saveProtectionGroup, and with no catch here one failure aborts the whole list.
    */
   List<ProtectionGroup> createProtectionGroupArray(IServer srmServer, ManagedObjectReference[] protectionGroupArray,
         String deploymentId) {
      List<ProtectionGroup> protectionGroupList = new ArrayList<ProtectionGroup>();
      if (protectionGroupArray == null) {
         return protectionGroupList;
      }
      for (ManagedObjectReference protectionGroupMor : protectionGroupArray) {
         ProtectionGroup protectionGroup = saveProtectionGroup(srmServer, protectionGroupMor, deploymentId);
         protectionGroupList.add(protectionGroup);
      }
      return protectionGroupList;
   }

   /**
    * The id is the reference's value and the name comes from the group's info. replicationType is
    * copied in after the common build, and the object is cached before it is returned.
    */
   ProtectionGroup saveProtectionGroup(IServer srmServer, ManagedObjectReference protectionGroupMor, String deploymentId) {
      com.vmware.vim.binding.drextapi.ProtectionGroup protectionGroup = srmServer.createStub(
            com.vmware.vim.binding.drextapi.ProtectionGroup.class, protectionGroupMor);
      com.vmware.vim.binding.drextapi.ProtectionGroup.Info info = protectionGroup.getInfo();
      ProtectionGroup protectionGroupScriptingObject = new ProtectionGroup();
      SrmScriptingObjectBuilder.buildSrmScriptingObject(protectionGroupScriptingObject, protectionGroupMor.getValue(), info.name,
            deploymentId, getSession());
      protectionGroupScriptingObject.replicationType = info.type;
      addToInventory("ProtectionGroup", protectionGroupScriptingObject);
      return protectionGroupScriptingObject;
   }

   private ProtectedVm saveProtectedVmList(String id, String name, String deploymentId) {
      ProtectedVm protectedVmScriptingObject = new ProtectedVm();
      SrmScriptingObjectBuilder.buildSrmScriptingObject(protectedVmScriptingObject, id, name, deploymentId, getSession());
      addToInventory("ProtectedVm", protectedVmScriptingObject);
      return protectedVmScriptingObject;
   }

   /**
    * Works like saveProtectionGroup but copies no type field; the object is cached under
    * "RecoveryPlan".
    */
   RecoveryPlan saveRecoveryPlan(IServer srmServer, ManagedObjectReference recoveryPlanMor, String deploymentId) {
      com.vmware.vim.binding.drextapi.RecoveryPlan recoveryPlan = srmServer.createStub(
            com.vmware.vim.binding.drextapi.RecoveryPlan.class, recoveryPlanMor);
      com.vmware.vim.binding.drextapi.RecoveryPlan.Info info = recoveryPlan.getInfo();
      RecoveryPlan recoveryPlanScriptingObject = new RecoveryPlan();
      SrmScriptingObjectBuilder.buildSrmScriptingObject(recoveryPlanScriptingObject, recoveryPlanMor.getValue(), info.name,
            deploymentId, getSession());

      addToInventory("RecoveryPlan", recoveryPlanScriptingObject);
      return recoveryPlanScriptingObject;
   }

   /**
    * Lists are rebuilt on every call and are not cached. This method differs from
    * getRemoteDatacenters only in using the local vCenter server and passing true.
    */
   List<ScriptingObject> getLocalDatacenters(IDeployment deployment) {
      List<ScriptingObject> scriptingObjectList = new ArrayList<ScriptingObject>();
      IServer localVcServer = deployment.getLocalVcServer();
      DatacenterScriptingObjectBuilder datacenterScriptingObjectBuilder = new DatacenterScriptingObjectBuilder(getSession(),
            "");
      datacenterScriptingObjectBuilder.buildScriptingObjectList(scriptingObjectList, localVcServer, true);
      return scriptingObjectList;
   }

   List<ScriptingObject> getRemoteDatacenters(IDeployment deployment) {
      List<ScriptingObject> scriptingObjectList = new ArrayList<ScriptingObject>();
      IServer remoteVcServer = deployment.getRemoteVcServer();
      DatacenterScriptingObjectBuilder datacenterScriptingObjectBuilder = new DatacenterScriptingObjectBuilder(getSession(),
            "");
      datacenterScriptingObjectBuilder.buildScriptingObjectList(scriptingObjectList, remoteVcServer, false);
      return scriptingObjectList;
   }


   /**
    * Works like getLocalDatacenters, with the network builder.
    */
   List<ScriptingObject> getLocalNetworks(IDeployment deployment) {
      List<ScriptingObject> scriptingObjectList = new ArrayList<ScriptingObject>();
      IServer localVcServer = deployment.getLocalVcServer();
      NetworkScriptingObjectBuilder networkScriptingObjectBuilder = new NetworkScriptingObjectBuilder(getSession(),
            "");
      networkScriptingObjectBuilder.buildScriptingObjectList(scriptingObjectList, localVcServer, true);
      return scriptingObjectList;
   }

   List<ScriptingObject> getRemoteNetworks(IDeployment deployment) {
      List<ScriptingObject> scriptingObjectList = new ArrayList<ScriptingObject>();
      IServer remoteVcServer = deployment.getRemoteVcServer();
      NetworkScriptingObjectBuilder networkScriptingObjectBuilder = new NetworkScriptingObjectBuilder(getSession(),
            "");
      networkScriptingObjectBuilder.buildScriptingObjectList(scriptingObjectList, remoteVcServer, false);
      return scriptingObjectList;
   }

   /**
    * Works like getLocalDatacenters, with the resource-pool builder; the remote variant below
    * passes the remote server and false.
    */
   List<ScriptingObject> getLocalResourcePools(IDeployment deployment) {
      List<ScriptingObject> scriptingObjectList = new ArrayList<ScriptingObject>();
      IServer localVcServer = deployment.getLocalVcServer();
      ResourcePoolScriptingObjectBuilder resourcePoolScriptingObjectBuilder = new ResourcePoolScriptingObjectBuilder(getSession(), "");
      resourcePoolScriptingObjectBuilder.buildScriptingObjectList(scriptingObjectList, localVcServer, true);
      return scriptingObjectList;
   }

   List<ScriptingObject> getRemoteResourcePools(IDeployment deployment) {
      List<ScriptingObject> scriptingObjectList = new ArrayList<ScriptingObject>();
      IServer remoteVcServer = deployment.getRemoteVcServer();
      ResourcePoolScriptingObjectBuilder resourcePoolScriptingObjectBuilder = new ResourcePoolScriptingObjectBuilder(getSession(), "");
      resourcePoolScriptingObjectBuilder.buildScriptingObjectList(scriptingObjectList, remoteVcServer, false);
      return scriptingObjectList;
   }

}
