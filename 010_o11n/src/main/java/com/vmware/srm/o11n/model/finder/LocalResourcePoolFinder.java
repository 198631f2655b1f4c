/*
 * Answers local resource pool queries through a new ResourcePoolScriptingObjectBuilder for each
 * call. That builder walks the inventory and filters pool names by the query, and
 * buildQueryResultForMappingObjects receives true as its flag.
 */
package com.vmware.srm.o11n.model.finder;

import com.vmware.srm.o11n.connection.ISession;
import com.vmware.srm.o11n.model.ScriptingObject;
import com.vmware.srm.o11n.model.builder.ResourcePoolScriptingObjectBuilder;

import java.util.List;

class LocalResourcePoolFinder extends ScriptingObjectFinder {

   public LocalResourcePoolFinder(ISession session) {
      super(session);
   }

   @Override
   public List<ScriptingObject> findAll(String type, String query) {
      ResourcePoolScriptingObjectBuilder resourcePoolScriptingObjectBuilder =
         new ResourcePoolScriptingObjectBuilder(_session, query);

      return buildQueryResultForMappingObjects(resourcePoolScriptingObjectBuilder, true);
   }
}
