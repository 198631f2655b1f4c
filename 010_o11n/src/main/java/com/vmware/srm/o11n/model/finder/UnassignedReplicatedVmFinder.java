/*
 * Finds unassigned replicated VMs by delegating to the shared replicated-object search with
 * VirtualMachine.class.
 */
package com.vmware.srm.o11n.model.finder;

import com.vmware.srm.o11n.connection.ISession;
import com.vmware.srm.o11n.model.ScriptingObject;
import com.vmware.vim.binding.vim.VirtualMachine;

import java.util.List;

/**
 * Finder class for unassigned replicated VM objects.
 */
class UnassignedReplicatedVmFinder extends ScriptingObjectFinder {
   public UnassignedReplicatedVmFinder(ISession session) {
      super(session);
   }

   @SuppressWarnings("unchecked")
   @Override
   public List<ScriptingObject> findAll(String type, String query) {
      // Only vR-replicated VMs are listed, and their names come from each VM's config. An
      // InvalidArgument fault aborts the whole search as an IllegalArgumentException.
      return buildQueryResultForReplicatedObjects(VirtualMachine.class, query);
   }
}
