/* Stand-in for the workflow host's plug-in SDK: the reference of an inventory object, its type and id. */
package com.vmware.o11n.plugin.sdk.spring;

public final class InventoryRef {

   private final String _type;
   private final String _id;

   private InventoryRef(String type, String id) {
      _type = type;
      _id = id;
   }

   public static InventoryRef valueOf(String type, String id) {
      return new InventoryRef(type, id);
   }

   public String getType() {
      return _type;
   }

   public String getId() {
      return _id;
   }

   public boolean isOfType(String type) {
      return _type.equals(type);
   }

   @Override
   public String toString() {
      return _type + ":" + _id;
   }
}
