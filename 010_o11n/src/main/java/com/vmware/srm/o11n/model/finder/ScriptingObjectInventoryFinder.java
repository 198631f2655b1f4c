package com.vmware.srm.o11n.model.finder;

import com.vmware.o11n.plugin.sdk.spring.InventoryRef;
import com.vmware.srm.o11n.connection.ISession;
import com.vmware.srm.o11n.model.ScriptingObject;

import java.util.List;

/**
 * Scripting object finder class, provide some common APIs, subclass should focus on how to find the scripting object.
 */
public class ScriptingObjectInventoryFinder implements IScriptingObjectFinder {
   protected ISession _session;

   /**
    * Initialize with the correct session.
    * 
    * @param session Scripting object's session.
    */
   protected ScriptingObjectInventoryFinder(ISession session) {
      _session = session;
   }

   /**
    * This reads the inventory and never fills it, so it finds only objects that other finders have
    * already added.
    */
   @Override
   public <T extends ScriptingObject> T find(InventoryRef ref) {
      /* Get scripting object from inventory according to inventory ref */
      return _session.getInventory().getScriptingObject(ref.getType(), ref.getId());
   }

   /**
    * This returns null, not an empty list, so callers must check the result.
    */
   @Override
   public <T extends ScriptingObject> List<T> findAll(String type, String query) {
      return null;
   }

   @Override
   public <T extends ScriptingObject> List<T> multiFindSameType(String type, List<InventoryRef> refs) {
      // This returns null too, without consulting the inventory.
      return null;
   }
}
