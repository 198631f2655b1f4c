/*
 * Contract for builders that turn a server's inventory into mapping scripting objects appended to
 * a caller's list. The other methods supply the root folder, path building and the per-object
 * filling that the walk relies on.
 */
package com.vmware.srm.o11n.model.builder;

import com.vmware.srm.o11n.connection.IServer;
import com.vmware.srm.o11n.model.MappingScriptingObject;
import com.vmware.srm.o11n.model.ScriptingObject;
import com.vmware.vim.binding.vim.Folder;

import java.util.List;

public interface IMappingScriptingObjectBuilder {

   void buildScriptingObjectList(List<ScriptingObject> scriptingObjectList,
         IServer server, boolean isLocal);

   <T extends MappingScriptingObject> T buildMappingScriptingObject(
         T mappingScriptingObject, String id, String name, String vcUriHost,
         String morType, String path);

   String createPath(String parentPath, String childFolderName);

   Folder getRootFolder(IServer server);
}
