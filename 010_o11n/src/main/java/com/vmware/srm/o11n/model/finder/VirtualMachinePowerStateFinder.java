package com.vmware.srm.o11n.model.finder;

import com.vmware.o11n.plugin.sdk.spring.InventoryRef;
import com.vmware.srm.o11n.model.ScriptingObject;
import com.vmware.srm.o11n.model.VirtualMachinePowerState;

import java.util.ArrayList;
import java.util.List;

/**
 * Finder class for virtual machine power state objects.
 */
class VirtualMachinePowerStateFinder extends ScriptingObjectFinder {
   /**
    * No constructor sets _session, so it stays null. Every lookup is answered from
    * VirtualMachinePowerState alone, without the inventory.
    */
   @SuppressWarnings("unchecked")
   @Override
   public <T extends ScriptingObject> T find(InventoryRef ref) {
      return (T) VirtualMachinePowerState.get(ref.getId());
   }

   @Override
   public List<ScriptingObject> findAll(String type, String query) {
      /* 1. Collect all virtual machine power state objects */
      List<ScriptingObject> scriptingObjectList = new ArrayList<ScriptingObject>();
      // The type and query are ignored, so every power state value is returned.
      scriptingObjectList.addAll(VirtualMachinePowerState.values());

      return scriptingObjectList;
   }

   @Override
   public <T extends ScriptingObject> List<T> multiFindSameType(String type, List<InventoryRef> refs) {
      // Each ref is answered by find, as the inherited version reads the session this finder lacks.
      List<T> scriptingObjectList = new ArrayList<T>();
      for (InventoryRef ref : refs) {
         scriptingObjectList.add(find(ref));
      }
      return scriptingObjectList;
   }
}
