/*
 * Collects datacenters, and the folders under their VM folders, into local or remote datacenter
 * scripting objects depending on isLocal. The walk recurses through child entities. Each
 * datacenter yields an object, and its VM folder is then walked with folders shown. Folders above
 * any datacenter only extend the path. Each created object is registered in the session inventory
 * and appended to the caller's list.
 */
package com.vmware.srm.o11n.model.builder;

import com.vmware.srm.o11n.connection.IServer;
import com.vmware.srm.o11n.connection.ISession;
import com.vmware.srm.o11n.model.LocalDatacenter;
import com.vmware.srm.o11n.model.MappingScriptingObject;
import com.vmware.srm.o11n.model.RemoteDatacenter;
import com.vmware.srm.o11n.model.ScriptingObject;
import com.vmware.srm.o11n.util.ManagedObjectConstants;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;

public class DatacenterScriptingObjectBuilder extends AbstractMappingScriptingObjectBuilder {

   public DatacenterScriptingObjectBuilder(ISession session, String query) {
      super(session, query);
   }

   @Override
   protected void createScriptingObjects(List<ScriptingObject> datacenterList,
         Folder folder, IServer server, boolean isLocal, String parentPath) {
      // Starts with showFolder false, so folders between the root and the first datacenter produce
      // no objects of their own.
      createDCsAndFolders(datacenterList, folder, server, false, isLocal, parentPath);
   }

   private void createDCsAndFolders(List<ScriptingObject> datacenterList, Folder folder,
         IServer server, boolean showFolder, boolean isLocal, String parentPath) {

      // Only datacenter and folder children are handled; any other child type is skipped.
      ManagedObjectReference[] childEntityMors = folder.getChildEntity();
      for (ManagedObjectReference childEntityMor : childEntityMors) {
         if (childEntityMor.getType().equals(ManagedObjectConstants.DATACENTER)) {
            Datacenter dc = server.createStub(Datacenter.class, childEntityMor);
            // The datacenter object's id is the reference value of its VM folder, not the
            // datacenter's own, paired with the datacenter's name, type and the parent path.
            createDCAndFolderScriptingObject(datacenterList, dc.getVmFolder().getValue(),
                  dc.getName(), server, childEntityMor.getType(), parentPath, isLocal);
            ManagedObjectReference vmFolderMor = dc.getVmFolder();
            Folder vmFolder = server.createStub(Folder.class, vmFolderMor);
            String path = createPath(parentPath, dc.getName());
            // The path gains the datacenter name before descending, for example root/DC1/. Inside
            // this VM folder, child folders are emitted as objects too.
            createDCsAndFolders(datacenterList, vmFolder, server, true, isLocal, path);

         } else if (childEntityMor.getType().equals(ManagedObjectConstants.FOLDER)) {
            Folder childFolder = server.createStub(Folder.class, childEntityMor);
            if (showFolder) {
               createDCAndFolderScriptingObject(datacenterList, childFolder._getRef().getValue(),
                     childFolder.getName(), server, childEntityMor.getType(), parentPath, isLocal);
            }
            String path = createPath(parentPath, childFolder.getName());
            createDCsAndFolders(datacenterList, childFolder, server, showFolder, isLocal, path);
         }
      }
   }

   private <T extends MappingScriptingObject> void createDCAndFolderScriptingObject(
         List<ScriptingObject> datacenterList, String id, String name, IServer server,
         String morType, String path, boolean isLocal) {
      // Case-insensitive substring filter on the name. A skipped entity's children are still
      // walked, because the caller recurses regardless.
      if (!name.toLowerCase().contains(_query.toLowerCase())) {
         return;
      }

      String vcUriHost = server.getServerUri().getHost();
      T mappingScriptingObject = null;
      String type = null;

      if (isLocal) {
         mappingScriptingObject = (T) new LocalDatacenter();
         type = "LocalDatacenter";
      } else {
         mappingScriptingObject = (T) new RemoteDatacenter();
         type = "RemoteDatacenter";
      }

      T dcSO = buildMappingScriptingObject(mappingScriptingObject, id, name,
            vcUriHost, morType, path);

      _session.getInventory().addToInventory(type, dcSO);
      datacenterList.add(dcSO);
   }
}
