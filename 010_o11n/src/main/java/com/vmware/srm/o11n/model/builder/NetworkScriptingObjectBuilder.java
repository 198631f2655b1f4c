/*
 * Collects the networks of each datacenter reachable through nested folders into local or remote
 * network scripting objects. For each datacenter it reads the network list and builds a stub of
 * the matching kind: distributed port group, opaque network or plain network. Names that pass the
 * query filter are registered in the session inventory and added to the caller's list.
 */
package com.vmware.srm.o11n.model.builder;

import com.vmware.srm.o11n.connection.IServer;
import com.vmware.srm.o11n.connection.ISession;
import com.vmware.srm.o11n.model.LocalNetwork;
import com.vmware.srm.o11n.model.MappingScriptingObject;
import com.vmware.srm.o11n.model.RemoteNetwork;
import com.vmware.srm.o11n.model.ScriptingObject;
import com.vmware.srm.o11n.util.ManagedObjectConstants;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vim.OpaqueNetwork;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;

public class NetworkScriptingObjectBuilder extends AbstractMappingScriptingObjectBuilder {

   public NetworkScriptingObjectBuilder(ISession session, String query) {
      super(session, query);
   }

   @Override
   protected void createScriptingObjects(List<ScriptingObject> networkList,
         Folder folder, IServer server, boolean isLocal, String parentPath) {
      ManagedObjectReference[] childEntityMors = folder.getChildEntity();
      // Only datacenter and folder children are handled; other child types are skipped.
      for (ManagedObjectReference childEntityMor : childEntityMors) {
         if (childEntityMor.getType().equals(ManagedObjectConstants.DATACENTER)) {
            Datacenter dc = server.createStub(Datacenter.class, childEntityMor);
            ManagedObjectReference[] netMors = dc.getNetwork();
            // The datacenter's network folders are not walked, so every network of one datacenter
            // shares this path, for example root/DC1/.
            String path = createPath(parentPath, dc.getName());
            for (ManagedObjectReference netMor : netMors) {
               Network network;
               if (netMor.getType().equals(ManagedObjectConstants.D_PORT_GROUP)) {
                  DistributedVirtualPortgroup dPortGroup = server.createStub(DistributedVirtualPortgroup.class, netMor);
                  Boolean uplink = true;
                  DistributedVirtualPortgroup.ConfigInfo config;
                  // Skip port groups without config and uplink port groups
                  if (dPortGroup == null || (config = dPortGroup.getConfig()) == null || (uplink = config.getUplink()) != null && uplink) {
                     continue;
                  }
                  network = dPortGroup;
               } else if (netMor.getType().equals(ManagedObjectConstants.OPAQUE_NETWORK)) {
                  network = server.createStub(OpaqueNetwork.class, netMor);
               } else {
                  // Any other network type is read through the generic Network stub, which is used
                  // only for its name.
                  network = server.createStub(Network.class, netMor);
               }

               // The reference value, not the name, becomes the object's vcId and the suffix of
               // its id.
               createNetworkScriptingObject(
                     networkList, netMor.getValue(), network.getName(), server,
                     isLocal, netMor.getType(), path);
            }
         } else if (childEntityMor.getType().equals(ManagedObjectConstants.FOLDER)) {
            Folder childFolder = server.createStub(Folder.class, childEntityMor);
            String path = createPath(parentPath, childFolder.getName());
            // Recursing into a folder calls this same method, so folder nesting only extends the
            // path and creates no object.
            createScriptingObjects(networkList, childFolder, server, isLocal, path);
         }
      }
   }

   private <T extends MappingScriptingObject> void createNetworkScriptingObject(
         List<ScriptingObject> networkList, String networkId, String name,
         IServer server, boolean isLocal, String morType, String parentPath) {
      // Same case-insensitive contains filter as the datacenter builder; an empty query keeps
      // every network.
      if (!name.toLowerCase().contains(_query.toLowerCase())) {
         return;
      }

      String vcUriHost = server.getServerUri().getHost();
      T mappingScriptingObject = null;
      String type = null;

      if (isLocal) {
         mappingScriptingObject = (T) new LocalNetwork();
         type = "LocalNetwork";
      } else {
         mappingScriptingObject = (T) new RemoteNetwork();
         type = "RemoteNetwork";
      }

      T netSO = buildMappingScriptingObject(mappingScriptingObject, networkId, name,
            vcUriHost, morType, parentPath);
      _session.getInventory().addToInventory(type, netSO);
      networkList.add(netSO);
   }
}
