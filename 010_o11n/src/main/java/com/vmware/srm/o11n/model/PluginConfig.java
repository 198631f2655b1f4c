/*
 * A singleton scripting entry point for plugin setup and for listing replication inventory. The
 * setup methods either build an https Lookup Service URI from host, port and path or pass that
 * data to the injected local sites store, SSO helper or deployments initializer. The listing
 * methods resolve a deployment from the factory's current session and query its local SRM server.
 * They wrap each result in a scripting object, return it, and also add it to that session's
 * inventory. setPluginFactory must run before any method that uses _factory.
 */
package com.vmware.srm.o11n.model;

import ch.dunes.vso.sdk.api.IPluginFactory;
import ch.dunes.vso.sdk.ssl.ISslService;

import com.vmware.o11n.plugin.sdk.annotation.VsoMethod;
import com.vmware.o11n.plugin.sdk.annotation.VsoObject;
import com.vmware.o11n.plugin.sdk.annotation.VsoParam;
import com.vmware.o11n.plugin.sdk.spring.AbstractSpringPluginFactory;
import com.vmware.o11n.plugin.sdk.spring.PluginFactoryAware;
import com.vmware.srm.o11n.SrmPluginFactory;
import com.vmware.srm.o11n.connection.IDeployment;
import com.vmware.srm.o11n.connection.IDeploymentsInitializer;
import com.vmware.srm.o11n.connection.ILocalSitesConfiguration;
import com.vmware.srm.o11n.connection.ISessionManager;
import com.vmware.srm.o11n.connection.impl.ConnectionConfiguration;
import com.vmware.srm.o11n.connection.impl.cis.CisSrmServer;
import com.vmware.srm.o11n.exception.ExceptionsDecorator;
import com.vmware.srm.o11n.model.builder.ReplicatedScriptingObjectBuilder;
import com.vmware.srm.o11n.model.builder.SrmScriptingObjectBuilder;
import com.vmware.srm.o11n.util.Util;
import com.vmware.vim.binding.drextapi.Protection;
import com.vmware.vim.binding.drextapi.ProtectionGroup.ReplicationType;
import com.vmware.vim.binding.drextapi.fault.InvalidArgument;
import com.vmware.vim.binding.drextapi.vvol.DomainInfo;
import com.vmware.vim.binding.drextapi.vvol.UnprotectedVmInfo;
import com.vmware.vim.binding.drextapi.vvol.VmInfo;
import com.vmware.vim.binding.drextapi.vvol.VvolReplication;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.replication.FaultDomainId;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

@VsoObject(singleton = true, description = "Handles plugin connection configuration")
public class PluginConfig  extends ScriptingObject implements PluginFactoryAware{

   @Autowired
   private ILocalSitesConfiguration _localSitesConfiguration;

   @Autowired
   private IDeploymentsInitializer _deploymentsInitializer;

   @Autowired
   private ISessionManager _sessionManager;

   @Autowired
   private ISslService _sslService;

   private SrmPluginFactory _factory;

   /**
    * Function called by the plugin
    */
   public static PluginConfig createScriptingSingleton(IPluginFactory factory) {
      // The cast expects an SrmPluginFactory, and any other IPluginFactory fails with
      // ClassCastException.
      return ((SrmPluginFactory) factory).createScriptingObject(PluginConfig.class);
   }

   @Override
   public void setPluginFactory(AbstractSpringPluginFactory factory) {
      _factory = (SrmPluginFactory) factory;
   }

   @VsoMethod
   public List<String> getSrmUrls(String host, int port, String path) {

      URI localLsUri;
      try {
         localLsUri = new URI("https", null, host, port, path, null, null);
      } catch (URISyntaxException e) {
         throw ExceptionsDecorator.getRuntimeException(e, "URI of the local Platform Services Controller is not valid");
      }

      List<String> uriList = new ArrayList<String>();
      List<URI> localSrmUris = _deploymentsInitializer.getLocalSrmUris(localLsUri);
      // A null result counts as no SRM servers and gives an empty list, never null.
      if (localSrmUris == null) {
         return uriList;
      }

         for (URI localSrmUri : localSrmUris) {
                 uriList.add(localSrmUri.toString());
         }
      return uriList;
   }

   @VsoMethod
   public List<ScriptingObject> listUnassignedReplicatedDatastores(String deploymentId) {

      List<ScriptingObject> scriptingObjectList = new ArrayList<ScriptingObject>();

      IDeployment deployment = _factory.getSession().getDeployment(deploymentId);
      // The local SRM server is cast to CisSrmServer, so a deployment backed by another server
      // type fails here with ClassCastException.
      CisSrmServer srmServer = (CisSrmServer) deployment.getLocalSrmServer();
      Protection protection = srmServer.getProtection();
      ManagedObjectReference[] moRefs = protection.listUnassignedReplicatedDatastores();

      // A null array means there is nothing to list, and the empty list is returned.
      if (moRefs != null) {
         ReplicatedScriptingObject unassignedReplicatedDatastore = null;

         for (ManagedObjectReference moRef : moRefs) {

            // Each reference becomes a Datastore stub on the local vCenter so that its name can be
            // read. The reference value becomes the object's id.
            Datastore datastore = deployment.getLocalVcServer().createStub(Datastore.class, moRef);
            unassignedReplicatedDatastore = new UnassignedReplicatedDatastore();

            ReplicatedScriptingObjectBuilder.buildReplicatedScriptingObject(unassignedReplicatedDatastore, datastore
               ._getRef().getValue(), datastore.getName(), deployment.getId(), _factory.getSession());

            scriptingObjectList.add(unassignedReplicatedDatastore);
            // Each call creates new objects and adds each one to the session inventory under this
            // key, as well as returning it.
            _factory.getSession().getInventory()
                    .addToInventory("UnassignedReplicatedDatastore", unassignedReplicatedDatastore);
         }
               }

      return scriptingObjectList;
   }

   @VsoMethod
   public List<ScriptingObject> listUnassignedReplicatedVms(String deploymentId) {

      List<ScriptingObject> scriptingObjectList = new ArrayList<ScriptingObject>();

      IDeployment deployment = _factory.getSession().getDeployment(deploymentId);
      CisSrmServer srmServer = (CisSrmServer) deployment.getLocalSrmServer();
      Protection protection = srmServer.getProtection();

      ManagedObjectReference[] moRefs = null;

      try {
         // Only replicated VMs of the vr type are asked for. The checked InvalidArgument fault is
         // rethrown as an unchecked IllegalArgumentException, with the fault as its cause.
         moRefs = protection.listUnassignedReplicatedVms(ReplicationType.vr.toString());
      } catch (InvalidArgument e) {
         throw new IllegalArgumentException(e);
      }
      if (moRefs != null) {
         ReplicatedScriptingObject unassignedReplicatedVm = null;

         for (ManagedObjectReference moRef : moRefs) {

            VirtualMachine vm = deployment.getLocalVcServer().createStub(VirtualMachine.class, moRef);
            unassignedReplicatedVm = new UnassignedReplicatedVm();

            // The display name is read from the VM's config, while datastores use getName()
            // directly.
            ReplicatedScriptingObjectBuilder.buildReplicatedScriptingObject(unassignedReplicatedVm,
              vm._getRef().getValue(), vm.getConfig().getName(), deployment.getId(), _factory.getSession());

            scriptingObjectList.add(unassignedReplicatedVm);
            _factory.getSession().getInventory()
                    .addToInventory("UnassignedReplicatedVm", unassignedReplicatedVm);
         }
      }
      return scriptingObjectList;
   }

   @VsoMethod(description = "Validate credetials for local site")
   public void validateConnection(@VsoParam(description = "IP or host name of the local site") String host,
         @VsoParam(description = "Port of the local site") int port,
         @VsoParam(description = "Path to the Lookup Service") String path,
         @VsoParam(description = "User name for the local site") String username,
         @VsoParam(description = "Password for the local site") String password) {

      URI localLsUri;
      try {
         localLsUri = new URI("https", null, host, port, path, null, null);
         // parseServerAuthority forces the authority to parse as host and port. A host that cannot
         // form a server-based authority therefore raises URISyntaxException here.
         localLsUri.parseServerAuthority();
         // The returned SSO client is not kept. The method completes only when this call returns
         // without throwing, and nothing is saved, unlike in registerLocalSites.
         Util.getSsoClient(_sslService, localLsUri, username, password);
      } catch (URISyntaxException e) {
         throw ExceptionsDecorator.getRuntimeException(e, "Not valid uri configuration");
      }
   }

   @VsoMethod(description = "Register local site information in SRM plugin configuration")
   public void registerLocalSites(@VsoParam(description = "IP or host name of the local site") String host,
         @VsoParam(description = "Port of the local site") int port,
         @VsoParam(description = "Path to the Lookup Service") String path,
         @VsoParam(description = "User name for the local site") String username,
         @VsoParam(description = "Password for the local site") String password) throws IOException {

      // No credential check happens here, since validateConnection does the SSO check separately.
      // An IOException from the store propagates to the caller.
      _localSitesConfiguration.save(host, port, path, username, password);
   }

   @VsoMethod(description = "Unregister local site information from SRM plugin configuration")
   public void unregisterLocalSites(@VsoParam(description = "IP or host name of the local site") String host)
      throws IOException {
      // Only the host is passed, so port, path and credentials play no part in choosing the entry.
      _localSitesConfiguration.remove(host);
   }

   @VsoMethod
   public List<String> getAllRegisteredInstances() throws IOException {

      List<String> registeredInstances = new ArrayList<String>();

      Collection<ILocalSitesConfiguration.ConfigurationInfo> configurationInfo = _localSitesConfiguration.getConfigurationInfo();

      for (ILocalSitesConfiguration.ConfigurationInfo localSiteCfg : configurationInfo) {
         // Only the host part of each Lookup Service URI is returned. Two sites on one host with
         // different ports therefore show up as the same string twice.
         registeredInstances.add(localSiteCfg.getLookupServiceURI().getHost());
      }

      return registeredInstances;
   }

   @VsoMethod(description = "List Fault Domains")
   public List<FaultDomain> listFaultDomains(String deploymentId) {
      List<FaultDomain> faultDomains = new ArrayList<FaultDomain>();
      IDeployment deployment = _factory.getSession().getDeployment(deploymentId);

      // Fault domains come from the vVol replication service of the local SRM server, not from
      // vCenter.
      VvolReplication vVolReplication = ((CisSrmServer) deployment.getLocalSrmServer()).getVvolReplication();
      DomainInfo[] faultDomainsInfo = vVolReplication.getDomains();
      if (faultDomainsInfo != null) {
         for (DomainInfo faultDomainInfo : faultDomainsInfo) {
            FaultDomain faultDomainObject = new FaultDomain();
            // The fault domain's own id string becomes the object id, and the deploymentId
            // argument is stored as given.
            SrmScriptingObjectBuilder.buildSrmScriptingObject(faultDomainObject, faultDomainInfo.getId().getId(),
               faultDomainInfo.getName(), deploymentId, _factory.getSession());
            faultDomains.add(faultDomainObject);
            _factory.getSession().getInventory().addToInventory("FaultDomain", faultDomainObject);
         }
      }

      return faultDomains;
   }

   @VsoMethod(description = "List Replication Groups within a Fault Domain")
   public List<ReplicationGroup> listUnprotectedReplicationGroupsInFaultDomain(String deploymentId, String faultDomainId) {
      List<ReplicationGroup> replicationGroups = new ArrayList<ReplicationGroup>();
      IDeployment deployment = _factory.getSession().getDeployment(deploymentId);

      VvolReplication vVolReplication = ((CisSrmServer) deployment.getLocalSrmServer()).getVvolReplication();
      // The API takes an array, and a single-element array limits the query to the one requested
      // fault domain.
      FaultDomainId[] faultDomainIds = new FaultDomainId[1];
      faultDomainIds[0] = new FaultDomainId(faultDomainId);
      UnprotectedVmInfo[] unprotectedVmsInfo = vVolReplication.getUnprotectedVms(faultDomainIds);
      if (unprotectedVmsInfo != null) {
         for (UnprotectedVmInfo unprotectedVmInfo : unprotectedVmsInfo) {
            // Entries already tied to a protection group are skipped, so only unprotected groups
            // are listed.
            if (unprotectedVmInfo.getProtectionGroup() == null) {
               ReplicationGroup replicationGroupObject = new ReplicationGroup();
               // The fault domain id is stored on the group because listVMsInVvolReplicationGroup
               // needs it to repeat this query.
               replicationGroupObject.setFaultDomainId(faultDomainId);
               // The device group id becomes the group's id, and listVMsInVvolReplicationGroup
               // later matches entries against getSrmId().
               SrmScriptingObjectBuilder.buildSrmScriptingObject(replicationGroupObject, unprotectedVmInfo
                       .getReplicationGroup().getReplicationGroup().getDeviceGroupId().getId(), unprotectedVmInfo
                       .getReplicationGroup().getName(), deploymentId, _factory.getSession());
               replicationGroups.add(replicationGroupObject);
               _factory.getSession().getInventory().addToInventory("ReplicationGroup", replicationGroupObject);
            }
         }
      }
      return replicationGroups;
   }

   @VsoMethod(description = "List VMs in a vVol replication group")
   public List<UnassignedReplicatedVm> listVMsInVvolReplicationGroup(ReplicationGroup replicationGroup) {
      List<UnassignedReplicatedVm> vms = new ArrayList<UnassignedReplicatedVm>();
      IDeployment deployment = _factory.getSession().getDeployment(replicationGroup.getDeploymentId());

      VvolReplication vVolReplication = ((CisSrmServer) deployment.getLocalSrmServer()).getVvolReplication();
      // This repeats the unprotected-VM query for the fault domain saved on the group, so that id
      // must have been set.
      FaultDomainId[] faultDomainIds = { new FaultDomainId(replicationGroup.getFaultDomainId()) };
      UnprotectedVmInfo[] unprotectedVmsInfo = vVolReplication.getUnprotectedVms(faultDomainIds);
      if (unprotectedVmsInfo != null) {
         for (UnprotectedVmInfo unprotectedVmInfo : unprotectedVmsInfo) {
            // An entry matches when its device group id equals the group's getSrmId(). Entries for
            // other groups in the same fault domain are ignored.
            if (unprotectedVmInfo.getReplicationGroup().getReplicationGroup().getDeviceGroupId().getId()
                    .equals(replicationGroup.getSrmId())) {
               // The first matching entry with no VMs, whether null or empty, ends the scan at
               // once. What has been collected so far is returned, and later entries are not
               // examined.
               if (unprotectedVmInfo.getUnprotectedVms() == null || unprotectedVmInfo.getUnprotectedVms().length == 0) {
                  return vms;
               }
               for (VmInfo vmInfo : unprotectedVmInfo.getUnprotectedVms()) {
                  UnassignedReplicatedVm vmObject = new UnassignedReplicatedVm();
                  // The VM id and name come straight from VmInfo, with no vCenter stub, unlike
                  // listUnassignedReplicatedVms.
                  ReplicatedScriptingObjectBuilder.buildReplicatedScriptingObject(vmObject, vmInfo.getKey().getValue(),
                     vmInfo.getName(), replicationGroup.getDeploymentId(), _factory.getSession());
                  vms.add(vmObject);
                  _factory.getSession().getInventory().addToInventory("UnassignedReplicatedVm", vmObject);
               }
            }
         }
      }
      return vms;
   }

   @VsoMethod(description = "Refreshes cached information so the other workflow can see the new configuration")
   public void refresh() {
      // saveConfigurationSettings calls this after saving.
      _sessionManager.recycleSessions();
   }

   @VsoMethod(description = "Retrieves the current configuration settings")
   public ConfigurationSettings getConfigurationSettings() {
      ConfigurationSettings configurationSettings = new ConfigurationSettings();
      ConnectionConfiguration connectionConfiguration = ConnectionConfiguration.get();
      // The id is a fixed string, so each call returns a new object with the same id and adds it
      // to the inventory.
      configurationSettings.setId("srm-plugin.connection.config");
      configurationSettings.setConnectTimeout(connectionConfiguration.getConnectTimeout());
      configurationSettings.setMaxConnections(connectionConfiguration.getMaxConnections());
      configurationSettings.setSessionTimeout(connectionConfiguration.getSessionTimeout());
      _factory.getSession().getInventory().addToInventory("ConfigurationSettings", configurationSettings);
      return configurationSettings;
   }

   @VsoMethod(description = "Saves the new configuration settings")
   public void saveConfigurationSettings(ConfigurationSettings newConfigurationSettings) {
      ConnectionConfiguration connectionConfiguration = ConnectionConfiguration.get();
      connectionConfiguration.save(newConfigurationSettings);
      // refresh runs only after save returns, so a save that throws leaves the sessions untouched.
      refresh();
   }
}
