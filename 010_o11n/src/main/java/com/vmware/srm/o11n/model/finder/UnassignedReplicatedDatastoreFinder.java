/*
 * Finds unassigned replicated datastores by delegating to the shared replicated-object search with
 * Datastore.class.
 */
package com.vmware.srm.o11n.model.finder;

import com.vmware.srm.o11n.connection.ISession;
import com.vmware.srm.o11n.model.ScriptingObject;
import com.vmware.vim.binding.vim.Datastore;

import java.util.List;

/**
 * Finder class for unassigned replicated datastore objects.
 */
class UnassignedReplicatedDatastoreFinder extends ScriptingObjectFinder {
   public UnassignedReplicatedDatastoreFinder(ISession session) {
      super(session);
   }

   @SuppressWarnings("unchecked")
   @Override
   public List<ScriptingObject> findAll(String type, String query) {
      // Names are matched against the query ignoring case, and each match is added to the
      // inventory as UnassignedReplicatedDatastore.
      return buildQueryResultForReplicatedObjects(Datastore.class, query);
   }
}
