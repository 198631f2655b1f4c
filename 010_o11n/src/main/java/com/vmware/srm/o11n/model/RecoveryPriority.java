/*
 * Defines five fixed recovery priorities, each pairing a server-side priority id with a display
 * name, and looks them up by id. Every constructor call registers the instance in a shared static
 * map that get reads, while values returns the five in priority order.
 */
package com.vmware.srm.o11n.model;

import com.vmware.o11n.plugin.sdk.annotation.VsoFinder;
import com.vmware.o11n.plugin.sdk.annotation.VsoMethod;
import com.vmware.o11n.plugin.sdk.annotation.VsoObject;
import com.vmware.srm.o11n.exception.ExceptionsDecorator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@VsoFinder(name = "RecoveryPriority", idAccessor = "getId()")
@VsoObject(description = "Represents PriorityGroup")
public class RecoveryPriority extends ScriptingObject {
   public final static String TYPE = "RecoveryPriority";

   /**
    * Must stay declared before the constants: static fields initialize in source order and each
    * constructor puts into this map. A later instance with the same id overwrites the earlier
    * entry.
    */
   private static Map<String, RecoveryPriority> priorityGroupMap = new HashMap<String, RecoveryPriority>();

   public final static RecoveryPriority _priorityGroup1 =
               new RecoveryPriority(com.vmware.vim.binding.drextapi.RecoverySettings.RecoveryPriority.highest.toString(), "Priority 1");
   public final static RecoveryPriority _priorityGroup2 =
               new RecoveryPriority(com.vmware.vim.binding.drextapi.RecoverySettings.RecoveryPriority.higher.toString(), "Priority 2");
   public final static RecoveryPriority _priorityGroup3 =
               new RecoveryPriority(com.vmware.vim.binding.drextapi.RecoverySettings.RecoveryPriority.normal.toString(), "Priority 3");
   public final static RecoveryPriority _priorityGroup4 =
               new RecoveryPriority(com.vmware.vim.binding.drextapi.RecoverySettings.RecoveryPriority.lower.toString(), "Priority 4");
   public final static RecoveryPriority _priorityGroup5 =
               new RecoveryPriority(com.vmware.vim.binding.drextapi.RecoverySettings.RecoveryPriority.lowest.toString(), "Priority 5");

   /**
    * Holds the five in fixed order from Priority 1 to Priority 5, since the map keeps no order.
    */
   public final static List<RecoveryPriority> orderedPriorityValues = new ArrayList<RecoveryPriority>();
   static {
      orderedPriorityValues.add(_priorityGroup1);
      orderedPriorityValues.add(_priorityGroup2);
      orderedPriorityValues.add(_priorityGroup3);
      orderedPriorityValues.add(_priorityGroup4);
      orderedPriorityValues.add(_priorityGroup5);
   }

   /**
    * Registration happens in the constructor, so any instance created, even outside this class,
    * becomes reachable through get.
    */
   public RecoveryPriority(String id, String name) {
      setName(name);
      this.setId(id);
      priorityGroupMap.put(id, this);
   }

   @VsoMethod
   public static RecoveryPriority get(String id) {
      if (id == null) {
         throw ExceptionsDecorator.getRuntimeException("RecoveryPriority does not permit null id.");
      }
      RecoveryPriority priority = priorityGroupMap.get(id);
      if (priority == null) {
         throw ExceptionsDecorator.getRuntimeException("No such RecoveryPriority: %s", id);
      }
      return priority;
   }

   /**
    * Returns a read-only view over the ordered list rather than a copy.
    */
   public static Collection<RecoveryPriority> values() {
      return Collections.unmodifiableCollection(orderedPriorityValues);
   }
}
