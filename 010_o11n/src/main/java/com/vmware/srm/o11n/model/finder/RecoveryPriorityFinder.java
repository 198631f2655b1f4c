/*
 * Serves the fixed set of recovery priorities without a session. find resolves a ref's id through
 * RecoveryPriority.get, and findAll returns every value.
 */
package com.vmware.srm.o11n.model.finder;

import com.vmware.o11n.plugin.sdk.spring.InventoryRef;
import com.vmware.srm.o11n.model.RecoveryPriority;
import com.vmware.srm.o11n.model.ScriptingObject;

import java.util.ArrayList;
import java.util.List;

class RecoveryPriorityFinder extends ScriptingObjectFinder {

   @Override
   public <T extends ScriptingObject> T find(InventoryRef ref) {
      return (T) RecoveryPriority.get(ref.getId());
   }

   /**
    * Both type and query are ignored, so every priority is returned whatever the query.
    */
   @Override
   public List<ScriptingObject> findAll(String type, String query) {
      List<ScriptingObject> scriptingObjectList = new ArrayList<>();
      scriptingObjectList.addAll(RecoveryPriority.values());
      return scriptingObjectList;
   }

   @Override
   public <T extends ScriptingObject> List<T> multiFindSameType(String type, List<InventoryRef> refs) {
      // Each ref is answered by find, as the inherited version reads the session this finder lacks.
      List<T> scriptingObjectList = new ArrayList<T>();
      // Results keep the order of refs, one entry per ref, including duplicates.
      for (InventoryRef ref : refs) {
         scriptingObjectList.add(find(ref));
      }
      return scriptingObjectList;
   }

}
