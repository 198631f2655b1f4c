package com.vmware.srm.o11n.model.finder;

import com.vmware.o11n.plugin.sdk.spring.InventoryRef;
import com.vmware.srm.o11n.model.ScriptingObject;

import java.util.List;

/**
 * Looks up scripting objects of one type. T is inferred from the call site, so a wrong target type
 * fails with a ClassCastException in the caller.
 */
public interface IScriptingObjectFinder {
   /**
    * Find the {@link ScriptingObject}
    *
    * @param ref - {@link InventoryRef} of the object
    *
    * @return scripting object
    */
   public <T extends ScriptingObject> T find(InventoryRef ref);

   /**
    * Query the list of {@link ScriptingObject}
    *
    * @param type - type of the object
    * @param query - name of the object
    * @return List{@link ScriptingObject} - List of scripting object
    */
   public <T extends ScriptingObject> List<T> findAll(String type, String query);

   /**
    * Find several objects of the same type.
    *
    * @param type - Type of the objects
    * @param inventoryRefs - List<{@link InventoryRef}> of Objects
    * @return List of {@link ScriptingObject}
    */
   public <T extends ScriptingObject> List<T> multiFindSameType(String type,
         List<InventoryRef> inventoryRefs);
}
