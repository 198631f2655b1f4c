/*
 * Walks a vCenter inventory from a starting folder down through datacenters, host folders,
 * standalone hosts, clusters and every resource pool beneath them. Each pool whose name contains
 * the query becomes a local or remote resource pool scripting object. createScriptingObjects
 * descends folders to datacenters, findHosts descends each datacenter's host folder to compute
 * resources, and createResourcePools recurses through each pool tree, extending the path with
 * createPath at each level. All three append to one caller-supplied list in place, and each match
 * is also registered in the session inventory under its type name.
 */
package com.vmware.srm.o11n.model.builder;

import com.vmware.srm.o11n.connection.IServer;
import com.vmware.srm.o11n.connection.ISession;
import com.vmware.srm.o11n.model.LocalResourcePool;
import com.vmware.srm.o11n.model.MappingScriptingObject;
import com.vmware.srm.o11n.model.RemoteResourcePool;
import com.vmware.srm.o11n.model.ScriptingObject;
import com.vmware.srm.o11n.util.ManagedObjectConstants;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;

public class ResourcePoolScriptingObjectBuilder extends AbstractMappingScriptingObjectBuilder {
   /**
    * The query is held by the parent class and read back as _query when names are filtered.
    */
   public ResourcePoolScriptingObjectBuilder(ISession session, String query) {
      super(session, query);
   }

   /**
    * Emits the given pool, then each child pool, depth first. The optional hostName replaces the
    * pool's own name only at this call and is not passed on, so children keep their own names.
    * Example: a host "esx1" whose root pool has a child "Gold" yields "esx1" typed HOST at
    * parentPath, then "Gold" typed RESOURCE_POOL at createPath(parentPath, "esx1").
    */
   private void createResourcePools(List<ScriptingObject> resourcePoolList, ResourcePool resourcePool,
         String morType, IServer server, String parentPath, boolean isLocal, String... hostName) {
      String name  = (hostName.length > 0) ? hostName[0] : resourcePool.getName();
      createResourcePoolScriptingObject(resourcePoolList, resourcePool._getRef().getValue(),
            name, server, isLocal, morType, parentPath);
      // The loop expects a non-null array of child references; an empty array ends the recursion
      // for this branch.
      ManagedObjectReference[] childResourcePoolMors = resourcePool.getResourcePool();
      for (ManagedObjectReference resourcePoolMor : childResourcePoolMors) {
         ResourcePool childResourcePool = server.createStub(ResourcePool.class, resourcePoolMor);
         // The path uses the displayed name, so descendants are nested under the host or cluster
         // name rather than the root pool's own name.
         String path = createPath(parentPath, name);
         createResourcePools(resourcePoolList, childResourcePool, ManagedObjectConstants.RESOURCE_POOL, server,
               path, isLocal);
      }
   }

   /**
    * Scans a host folder's children. Standalone compute resources and clusters start a pool walk
    * at their root pool, and subfolders recurse with their name appended to the path. Any other
    * child type is skipped.
    */
   private void findHosts(List<ScriptingObject> resourcePoolList, Folder folder, IServer server,
                          boolean isLocal, String parentPath) {
      ManagedObjectReference[] resourceMors = folder.getChildEntity();
      for (ManagedObjectReference resourceMor : resourceMors) {
         if (resourceMor.getType().equals(ManagedObjectConstants.COMPUTE_RESOURCE)) {
            ComputeResource computeResource =
                     server.createStub(ComputeResource.class, resourceMor);
            // Only the first host of a standalone compute resource is read, and its name labels
            // the root pool, so at least one host is expected here.
            ManagedObjectReference hostMor = computeResource.getHost()[0];
            HostSystem host = server.createStub(HostSystem.class, hostMor);
            ManagedObjectReference rootResourcePoolMor = computeResource.getResourcePool();
            ResourcePool rootResourcePool =
                     server.createStub(ResourcePool.class, rootResourcePoolMor);
            // The root pool is typed HOST and named after the host, so its entry stands for the
            // host itself.
            createResourcePools(resourcePoolList, rootResourcePool,
                     ManagedObjectConstants.HOST, server, parentPath, isLocal, host.getName());
         } else if (resourceMor.getType().equals(ManagedObjectConstants.CLUSTER_COMPUTE_RESOURCE)) {
            ClusterComputeResource clusterComputeResource =
                     server.createStub(ClusterComputeResource.class, resourceMor);
            ManagedObjectReference clusterResourcePoolMor =
                     clusterComputeResource.getResourcePool();
            ResourcePool clusterResourcePool =
                     server.createStub(ResourcePool.class, clusterResourcePoolMor);
            // A cluster's root pool takes the cluster's name and is typed
            // CLUSTER_COMPUTE_RESOURCE; its child pools are typed RESOURCE_POOL by the recursion.
            createResourcePools(resourcePoolList, clusterResourcePool,
                     ManagedObjectConstants.CLUSTER_COMPUTE_RESOURCE, server, parentPath, isLocal,
                     clusterComputeResource.getName());
         } else if (resourceMor.getType().equals(ManagedObjectConstants.FOLDER)) {
            Folder childFolder = server.createStub(Folder.class, resourceMor);
            String path = createPath(parentPath, childFolder.getName());
            findHosts(resourcePoolList, childFolder, server, isLocal, path);
         }
      }
   }

   /**
    * Entry point for the parent builder. A datacenter hands its host folder to findHosts with the
    * datacenter name appended to the path, a nested folder recurses with its name appended, and
    * other child types are ignored.
    */
   @Override
   protected void createScriptingObjects(List<ScriptingObject> resourcePoolList, Folder folder,
                                         IServer server, boolean isLocal, String parentPath) {
      ManagedObjectReference[] childEntityMors = folder.getChildEntity();
      for (ManagedObjectReference childEntityMor : childEntityMors) {
         if (childEntityMor.getType().equals(ManagedObjectConstants.DATACENTER)) {
            Datacenter dc = server.createStub(Datacenter.class, childEntityMor);
            ManagedObjectReference rootHostFolderMor = dc.getHostFolder();
            Folder rootHostFolder = server.createStub(Folder.class, rootHostFolderMor);
            String path = createPath(parentPath, dc.getName());
            findHosts(resourcePoolList, rootHostFolder, server, isLocal, path);
         } else if (childEntityMor.getType().equals(ManagedObjectConstants.FOLDER)) {
            Folder childFolder = server.createStub(Folder.class, childEntityMor);
            String path = createPath(parentPath, childFolder.getName());
            createScriptingObjects(resourcePoolList, childFolder, server, isLocal, path);
         }
      }
   }

   /**
    * The match is a case-insensitive substring test: query "gold" matches "Gold-Pool". An empty
    * query matches every name, because String.contains("") is true. Names that fail the test are
    * dropped, but the caller still descends into their children.
    */
   private <T extends MappingScriptingObject> void createResourcePoolScriptingObject(
         List<ScriptingObject> resourcePoolList, String resourcePoolId, String name, IServer server,
         boolean isLocal, String morType, String parentPath) {
      if (!name.toLowerCase().contains(_query.toLowerCase())) {
         return;
      }
      // The vCenter host is taken from the server URI and stored in the built object.
      String vcUriHost = server.getServerUri().getHost();
      T mappingScriptingObject = null;
      String type = null;
      // isLocal picks both the class and the inventory key. These keys are the same strings
      // FinderRegistry maps to the local and remote resource pool finders.
      if (isLocal) {
         mappingScriptingObject = (T) new LocalResourcePool();
         type = "LocalResourcePool";
      } else {
         mappingScriptingObject = (T) new RemoteResourcePool();
         type = "RemoteResourcePool";
      }
      T rp = buildMappingScriptingObject(mappingScriptingObject, resourcePoolId, name,
                                                vcUriHost, morType, parentPath);
      // The object is registered in the inventory before it is added to the result list.
      _session.getInventory().addToInventory(type, rp);
      resourcePoolList.add(rp);
   }
}
