/*
 * Lists resource pools from remote vCenter servers: a resource pool builder carrying the session
 * and query goes to the shared mapping-object search with isLocal false.
 */
package com.vmware.srm.o11n.model.finder;

import com.vmware.srm.o11n.connection.ISession;
import com.vmware.srm.o11n.model.ScriptingObject;
import com.vmware.srm.o11n.model.builder.ResourcePoolScriptingObjectBuilder;

import java.util.List;

/**
 * Finder class for remote resource pool objects.
 */
class RemoteResourcePoolFinder extends ScriptingObjectFinder {
   public RemoteResourcePoolFinder(ISession session) {
      super(session);
   }

   @SuppressWarnings("unchecked")
   @Override
   public List<ScriptingObject> findAll(String type, String query) {
      /* 1. Get remote resource pool objects */
      ResourcePoolScriptingObjectBuilder resourcePoolScriptingObjectBuilder =
            new ResourcePoolScriptingObjectBuilder(_session, query);
      // Remote vCenters that throw SrmException are logged and skipped, so one unreachable
      // deployment does not stop the others from returning results.
      return buildQueryResultForMappingObjects(resourcePoolScriptingObjectBuilder, false/* isLocal */);
   }
}
