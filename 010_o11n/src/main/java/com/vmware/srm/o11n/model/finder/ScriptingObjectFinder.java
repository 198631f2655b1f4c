package com.vmware.srm.o11n.model.finder;

import com.vmware.o11n.plugin.sdk.spring.InventoryRef;
import com.vmware.srm.o11n.connection.IDeployment;
import com.vmware.srm.o11n.connection.IServer;
import com.vmware.srm.o11n.connection.ISession;
import com.vmware.srm.o11n.connection.impl.cis.CisSrmServer;
import com.vmware.srm.o11n.exception.SrmException;
import com.vmware.srm.o11n.model.ReplicatedScriptingObject;
import com.vmware.srm.o11n.model.ScriptingObject;
import com.vmware.srm.o11n.model.Site;
import com.vmware.srm.o11n.model.SrmScriptingObject;
import com.vmware.srm.o11n.model.UnassignedReplicatedDatastore;
import com.vmware.srm.o11n.model.UnassignedReplicatedVm;
import com.vmware.srm.o11n.model.builder.IMappingScriptingObjectBuilder;
import com.vmware.srm.o11n.model.builder.ReplicatedScriptingObjectBuilder;
import com.vmware.vim.binding.drextapi.Protection;
import com.vmware.vim.binding.drextapi.ProtectionGroup;
import com.vmware.vim.binding.drextapi.fault.InvalidArgument;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.ManagedEntity;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base abstract class to find scripting object(s).
 */
public abstract class ScriptingObjectFinder implements IScriptingObjectFinder {
   /**
    * The no-arg constructor leaves this null, so a subclass built that way must override every
    * method that reads it.
    */
   protected ISession _session;

   private static final Logger _logger = LoggerFactory.getLogger(ScriptingObjectFinder.class);

   /**
    * Default constructor.
    */
   protected ScriptingObjectFinder() {
   }

   /**
    * Initialize with the correct session.
    * 
    * @param session Scripting object's session.
    */
   protected ScriptingObjectFinder(ISession session) {
      _session = session;
   }

   /**
    * findAll is called only to fill the inventory and its list is discarded. An empty query
    * matches every name, so the whole type gets inventoried.
    */
   @Override
   public <T extends ScriptingObject> T find(InventoryRef ref) {
      /* 1. Collect and add scripting objects to inventory */
      findAll(ref.getType(), "");

      /* 2. Get scripting object from inventory according to inventory ref */
      return _session.getInventory().getScriptingObject(ref.getType(), ref.getId());
   }

   /**
    * One findAll call fills the inventory. Each lookup then uses the ref's own type, not the type
    * argument. The result has one entry per ref, in ref order.
    */
   @Override
   public <T extends ScriptingObject> List<T> multiFindSameType(String type, List<InventoryRef> refs) {
      /* 1. Collect and add scripting objects to inventory */
      findAll(type, "");

      /* 2. Get scripting object from inventory according to inventory refs */
      List<T> scriptingObjectList = new ArrayList<T>();
      for (InventoryRef ref : refs) {
         T scriptingObject = _session.getInventory().getScriptingObject(ref.getType(), ref.getId());
         scriptingObjectList.add(scriptingObject);
      }

      return scriptingObjectList;
   }

   /**
    * Get the site scripting objects from inventory. Listing sites if no site is inventoried.
    * 
    * @return The site scripting object collection.
    */
   protected Collection<Site> getSiteScriptingObjects() {
      Collection<Site> siteScriptingObjects = _session.getInventory().getSites();
      // The sites are listed afresh when the inventory has none, whether it returns null or an
      // empty collection.
      if (siteScriptingObjects == null || siteScriptingObjects.isEmpty()) {
         siteScriptingObjects = _session.getInventory().listSites();
      }
      return siteScriptingObjects;
   }

   /**
    * Build query result for SRM replication objects.
    * 
    * @param scriptingObjectList result scripting objects of this finder.
    * @param type The object type.
    * @param scriptingObject Scripting object, e.g. protection group scripting object.
    * @param query The query condition.
    */
   protected void buildQueryResultForSrmObjects(List<ScriptingObject> scriptingObjectList, String type,
         SrmScriptingObject scriptingObject, String query) {
      // A null query counts as empty, and contains("") is always true, so every object matches.
      // The match is a case-insensitive substring, e.g. query "prod" matches name "PG-Prod".
      if (scriptingObject.getName().toLowerCase()
            .contains((query == null ? "" : query).toLowerCase())) {
         scriptingObjectList.add(scriptingObject);
         /* Add the scripting object to inventory */
         _session.getInventory().addToInventory(type, scriptingObject);
      }
   }

   /**
    * Build replicated scripting object list.
    * 
    * @param <T> The type of management entity, Datastore or VirtualMachine.
    * @param clazz Managed entity class.
    * @param query The query condition.
    * 
    * @return Scripting object list.
    */
   protected <T extends ManagedEntity> List<ScriptingObject> buildQueryResultForReplicatedObjects(Class<T> clazz,
         String query) {
      // The search walks every deployment of the session, and the result has one entry per
      // matching entity per deployment.
      List<ScriptingObject> scriptingObjectList = new ArrayList<ScriptingObject>();

      Collection<IDeployment> deployments = _session.listDeployments();
      for (IDeployment deployment : deployments) {

         CisSrmServer srmServer = null;
         try {
            srmServer = (CisSrmServer) deployment.getLocalSrmServer();
         } catch (SrmException e1) {
            // A deployment whose local SRM server cannot be reached is skipped, so the other
            // deployments still contribute.
            _logger.info("Failed to get local SRM server {}, proceed with next one.", deployment.getLocalSrmUri());
            continue;
         }
         Protection protection = srmServer.getProtection();

         // This stays null for any class other than Datastore or VirtualMachine, which yields an
         // empty result.
         ManagedObjectReference[] moRefs = null;
         /* Get all unassigned replicated datastores or VMs in current deployment */
         if (clazz.equals(Datastore.class)) {
            moRefs = protection.listUnassignedReplicatedDatastores();
         } else if (clazz.equals(VirtualMachine.class)) {
            try {
               /* Only unassigned VMs replicated by vR are queried */
               moRefs = protection.listUnassignedReplicatedVms(ProtectionGroup.ReplicationType.vr.toString());
            } catch (InvalidArgument e) {
               // Unlike an unreachable SRM server, this aborts the whole search by throwing an
               // unchecked exception.
               throw new IllegalArgumentException(e);
            }
         }

         if (moRefs != null) {
            ReplicatedScriptingObject unassignedReplicatedScriptingObject = null;
            String type = null;
            for (ManagedObjectReference moRef : moRefs) {
               @SuppressWarnings("unchecked")
               T managedEntity = (T) deployment.getLocalVcServer().createStub(clazz, moRef);
               if (clazz.equals(Datastore.class)) {
                  String managedEntityName = managedEntity.getName();
                  if (managedEntityName.toLowerCase()
                        .contains((query == null ? "" : query).toLowerCase())) {
                     unassignedReplicatedScriptingObject = new UnassignedReplicatedDatastore();
                     type = "UnassignedReplicatedDatastore";
                     buildQueryResultForReplicatedObjects(scriptingObjectList, unassignedReplicatedScriptingObject,
                           type, managedEntity, managedEntityName, deployment);
                  }

               } else if (clazz.equals(VirtualMachine.class)) {
                  // The VM name is read from its config, not from getName as for datastores.
                  String managedEntityName = ((VirtualMachine) managedEntity).getConfig().getName();
                  if (managedEntityName.toLowerCase()
                        .contains((query == null ? "" : query).toLowerCase())) {
                     unassignedReplicatedScriptingObject = new UnassignedReplicatedVm();
                     type = "UnassignedReplicatedVm";
                     buildQueryResultForReplicatedObjects(scriptingObjectList, unassignedReplicatedScriptingObject,
                           type, managedEntity, managedEntityName, deployment);
                  }
               }
            }
         }
      }

      return scriptingObjectList;
   }

   /**
    * Build scripting object list and result of replicated objects.
    * 
    * @param <T> The type of management entity, Datastore or VirtualMachine.
    * @param scriptingObjectList The scripting object list.
    * @param unassignedReplicatedScriptingObject The replicated scripting object.
    * @param type The Inventory scripting type.
    * @param managedEntity The managed entity.
    * @param managedEntityName The Inventory element name.
    *
    * @param deployment Deployment instance.
    */

   private <T extends ManagedEntity> void buildQueryResultForReplicatedObjects(
         List<ScriptingObject> scriptingObjectList, ReplicatedScriptingObject unassignedReplicatedScriptingObject,
         String type, T managedEntity, String managedEntityName, IDeployment deployment) {
      // The object id is the managed object reference value, and the deployment id ties it to its
      // deployment.
      ReplicatedScriptingObjectBuilder
            .buildReplicatedScriptingObject(unassignedReplicatedScriptingObject, managedEntity._getRef().getValue(),
                  managedEntityName, deployment.getId(), _session);
      scriptingObjectList.add(unassignedReplicatedScriptingObject);

      /* Add the replicated object to inventory */
      _session.getInventory().addToInventory(type, unassignedReplicatedScriptingObject);
   }

   /**
    * Build query result for mapping objects.
    * 
    * @param isLocal Indicate it's local(true) or remote(false).
    * @param scriptingObjectBuilder Scripting object builder to build scripting object.
    * 
    * @return Query result.
    */
   protected List<ScriptingObject> buildQueryResultForMappingObjects(
         IMappingScriptingObjectBuilder scriptingObjectBuilder, boolean isLocal) {
      // Each VC server is visited once per distinct URI host. The first deployment seen for a host
      // wins, and the port is not compared.
      List<ScriptingObject> scriptingObjectList = new ArrayList<ScriptingObject>();

      Collection<IDeployment> deployments = _session.listDeployments();
      if (isLocal) {
         /* Get local scripting objects from local VC */
         Set<String> vcUriHostSet = new HashSet<String>();
         for (IDeployment deployment : deployments) {
            /*
             * Get local VC instance. Note: After deployment is created, local or remote VC server might not accessible,
             * so we need to check is it available first.
             */
            IServer localVcServer = null;
            try {
               localVcServer = deployment.getLocalVcServer();
            } catch (SrmException e) {
               // A local VC server that cannot be reached is skipped. The builder still sees the
               // servers that can be reached.
               _logger.info(e.getLocalizedMessage() + "/nProceed with next local VC server.");
               continue;
            }
            String vcUriHost = localVcServer.getServerUri().getHost();
            if (vcUriHostSet.add(vcUriHost)) {
               scriptingObjectBuilder.buildScriptingObjectList(scriptingObjectList, localVcServer, isLocal);
            }
         }
      } else {
         Set<String> vcUriHostSet = new HashSet<String>();
         for (IDeployment deployment : deployments) {
            /*
             * Get remote VC instance. Note: After deployment is created, local or remote VC server might not accessible,
             * so we need to check is it available first.
             */
            IServer remoteVcServer = null;
            try {
               remoteVcServer = deployment.getRemoteVcServer();
            } catch (SrmException e) {
               // A remote VC server that cannot be reached is skipped, the same as a local one.
               _logger.info(e.getLocalizedMessage() + "/nProceed with next remote VC server.");
               continue;
            }
            String vcUriHost = remoteVcServer.getServerUri().getHost();
            if (vcUriHostSet.add(vcUriHost)) {
               scriptingObjectBuilder.buildScriptingObjectList(scriptingObjectList, remoteVcServer, isLocal);
            }
         }
      }
      return scriptingObjectList;
   }
}
