/*
 * Lists networks from remote vCenter servers by passing a network builder, made with the session
 * and query, to the shared mapping-object search with isLocal false.
 */
package com.vmware.srm.o11n.model.finder;

import com.vmware.srm.o11n.connection.ISession;
import com.vmware.srm.o11n.model.ScriptingObject;
import com.vmware.srm.o11n.model.builder.NetworkScriptingObjectBuilder;

import java.util.List;

/**
 * Finder class for remote network objects.
 */
class RemoteNetworkFinder extends ScriptingObjectFinder {
   public RemoteNetworkFinder(ISession session) {
      super(session);
   }

   @SuppressWarnings("unchecked")
   @Override
   public List<ScriptingObject> findAll(String type, String query) {
      /* 1. Get remote network objects */
      NetworkScriptingObjectBuilder networkScriptingObjectBuilder =
            new NetworkScriptingObjectBuilder(_session, query);
      // Two deployments pointing at the same remote host yield that host's networks once, because
      // hosts are de-duplicated by name.
      return buildQueryResultForMappingObjects(networkScriptingObjectBuilder, false/* isLocal */);
   }
}
