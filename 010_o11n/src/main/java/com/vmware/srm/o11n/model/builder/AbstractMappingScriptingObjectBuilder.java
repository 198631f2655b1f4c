/*
 * Base for builders that walk a server's inventory from its root folder and turn matching entities
 * into mapping scripting objects. buildScriptingObjectList gets the root folder stub, seeds the
 * path with the folder's name and hands the walk to the subclass's createScriptingObjects.
 * Subclasses fill each object through buildMappingScriptingObject and filter names with the query
 * kept here.
 */
package com.vmware.srm.o11n.model.builder;

import com.vmware.srm.o11n.connection.IServer;
import com.vmware.srm.o11n.connection.ISession;
import com.vmware.srm.o11n.model.MappingScriptingObject;
import com.vmware.srm.o11n.model.ScriptingObject;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;

public abstract class AbstractMappingScriptingObjectBuilder implements IMappingScriptingObjectBuilder {

   protected ISession _session;
   protected String _query;

   private static final String SEPARATOR = "_";

   AbstractMappingScriptingObjectBuilder(ISession session, String query) {
      _session = session;
      // A null query becomes empty, so subclasses can lower-case it and call contains; an empty
      // string is contained in every name, so every entity matches.
      _query = query == null ? "" : query;
   }

   @Override
   public void buildScriptingObjectList(
         List<ScriptingObject> scriptingObjectList, IServer server, boolean isLocal) {
      Folder rootFolder = getRootFolder(server);
      String path = createPath("", rootFolder.getName());
      createScriptingObjects(scriptingObjectList, rootFolder, server, isLocal, path);
   }

   @Override
   public <T extends MappingScriptingObject> T buildMappingScriptingObject(
         T mappingScriptingObject, String id, String name, String vcUriHost,
         String morType, String path) {
      // The id is prefixed with the server host, so equal ids from different servers stay
      // distinct. For example, host vc1 and id dc-2 give vc1_dc-2, while the raw id stays in vcId.
      mappingScriptingObject.setId(vcUriHost + SEPARATOR + id);
      mappingScriptingObject.setName(name);
      mappingScriptingObject.setVcUriHost(vcUriHost);
      mappingScriptingObject.setMorType(morType);
      mappingScriptingObject.setPath(path);
      mappingScriptingObject.setVcId(id);
      return mappingScriptingObject;
   }

   /**
    * Every path ends in a slash, so chaining root and then DC1 gives root/DC1/.
    */
   @Override
   public String createPath(String parentPath, String childFolderName) {
      return parentPath + childFolderName + "/";
   }

   @Override
   public Folder getRootFolder(IServer server) {
      ServiceInstance serviceInstance = (ServiceInstance) server.getServiceInstance();
      ServiceInstanceContent content = serviceInstance.getContent();
      ManagedObjectReference rootFolderMor = content.getRootFolder();
      return server.createStub(Folder.class, rootFolderMor);
   }

   protected abstract void createScriptingObjects(
         List<ScriptingObject> scriptingObjectList, Folder rootFolder,
         IServer server, boolean isLocal, String path);
}
