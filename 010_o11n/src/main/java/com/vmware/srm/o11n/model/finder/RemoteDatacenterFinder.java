/*
 * Lists datacenters from remote vCenter servers: a datacenter builder holding the session and
 * query is passed to the shared mapping-object search with isLocal false.
 */
package com.vmware.srm.o11n.model.finder;

import com.vmware.srm.o11n.connection.ISession;
import com.vmware.srm.o11n.model.ScriptingObject;
import com.vmware.srm.o11n.model.builder.DatacenterScriptingObjectBuilder;

import java.util.List;

/**
 * Finder class for remote datacenter objects.
 */
class RemoteDatacenterFinder extends ScriptingObjectFinder {
   public RemoteDatacenterFinder(ISession session) {
      super(session);
   }

   @SuppressWarnings("unchecked")
   @Override
   public List<ScriptingObject> findAll(String type, String query) {
      /* 1. Get remote datacenter objects */
      DatacenterScriptingObjectBuilder datacenterScriptingObjectBuilder =
            new DatacenterScriptingObjectBuilder(_session, query);
      // Deployments whose remote vCenter throws SrmException are logged and skipped, and each
      // remote host is built only once.
      return buildQueryResultForMappingObjects(datacenterScriptingObjectBuilder, false/* isLocal */);
   }
}
