/*
 * Answers local datacenter queries by building a new DatacenterScriptingObjectBuilder with the
 * query and passing it to the inherited buildQueryResultForMappingObjects with true as the flag.
 * The type argument is never read.
 */
package com.vmware.srm.o11n.model.finder;

import com.vmware.srm.o11n.connection.ISession;
import com.vmware.srm.o11n.model.ScriptingObject;
import com.vmware.srm.o11n.model.builder.DatacenterScriptingObjectBuilder;

import java.util.List;

class LocalDatacenterFinder extends ScriptingObjectFinder {

   public LocalDatacenterFinder(ISession session) {
      super(session);
   }

   @Override
   public List<ScriptingObject> findAll(String type, String query) {
      DatacenterScriptingObjectBuilder datacenterScriptingObjectBuilder =
         new DatacenterScriptingObjectBuilder(_session, query);
      return buildQueryResultForMappingObjects(datacenterScriptingObjectBuilder, true);
   }
}
