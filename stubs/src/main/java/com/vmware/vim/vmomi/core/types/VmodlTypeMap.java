/*
 * Stand-in for the vmomi core library: the types of the loaded vmodl packages by WSDL name and by
 * class. WSDL names follow the rule of the stand-in bindings: for
 * com.vmware.vim.binding.<ns>.<sub>...<Outer>[$<Inner>] the capitalized namespace (none for vim and
 * vmodl), the capitalized sub-packages (dropped for vim and vmodl), then the class names.
 */
package com.vmware.vim.vmomi.core.types;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class VmodlTypeMap {

   static final String BINDING_ROOT = "com.vmware.vim.binding";

   private static final Map<Class<?>, VmodlType> TYPES = new ConcurrentHashMap<>();
   private static final VmodlTypeMap GLOBAL = new VmodlTypeMap();
   private static boolean _allLoaded;

   private final Map<String, VmodlType> _byName = new ConcurrentHashMap<>();

   /** The process-wide type map: every type any context loaded, else every binding on the class path. */
   public static final class Factory {
      public static VmodlTypeMap getTypeMap() {
         return GLOBAL;
      }
   }

   public VmodlType getVmodlType(String wsdlName) {
      if (wsdlName == null) {
         return null;
      }
      VmodlType type = _byName.get(wsdlName);
      if (type == null && this == GLOBAL) {
         loadAll();
         type = _byName.get(wsdlName);
      }
      return type;
   }

   /** The type bound by the class, or null when the class is not a type of this map. */
   public VmodlType getVmodlType(Class<?> typeClass) {
      VmodlType type = typeOf(typeClass);
      return getVmodlType(type.getWsdlName()) == type ? type : null;
   }

   void add(VmodlType type) {
      _byName.put(type.getWsdlName(), type);
      if (this != GLOBAL) {
         GLOBAL._byName.put(type.getWsdlName(), type);
      }
   }

   private static synchronized void loadAll() {
      if (!_allLoaded) {
         _allLoaded = true;
         VmodlContext.createContext(BINDING_ROOT);
      }
   }

   static VmodlType typeOf(Class<?> c) {
      VmodlType type = TYPES.get(c);
      if (type == null) {
         if (c.isArray()) {
            type = new VmodlArrayType(c);
         } else if (c == ManagedObjectReference.class) {
            type = new VmodlType(c, VmodlType.Kind.MOREF);
         } else if (c.isInterface() && ManagedObject.class.isAssignableFrom(c)) {
            type = new ManagedObjectType(c);
         } else if (!c.isInterface() && DataObject.class.isAssignableFrom(c)) {
            type = new DataObjectType(c);
         } else {
            type = new VmodlType(c, VmodlType.Kind.PRIMITIVE);
         }
         VmodlType known = TYPES.putIfAbsent(c, type);
         type = known == null ? type : known;
      }
      return type;
   }

   static String wsdlName(Class<?> c) {
      if (c.isArray()) {
         return "ArrayOf" + wsdlName(c.getComponentType());
      }
      String name = c.getName();
      if (!name.startsWith(BINDING_ROOT + ".")) {
         return name.substring(name.lastIndexOf('.') + 1).replace("$", "");
      }
      String[] parts = name.substring(BINDING_ROOT.length() + 1).split("\\.");
      if (parts[0].equals("dataservice")) {
         // the inventory service's types are named after the service, not the package
         return "InventoryService" + (parts[parts.length - 1].equals("Service") ? "" : parts[parts.length - 1]);
      }
      boolean plain = parts[0].equals("vim") || parts[0].equals("vmodl");
      // the external API's types carry the server's name
      boolean ext = parts[0].equals("drextapi");
      StringBuilder sb = new StringBuilder(ext ? "Srm" : "");
      for (int i = ext ? 1 : 0; i < parts.length - 1 && !plain; i++) {
         sb.append(Character.toUpperCase(parts[i].charAt(0))).append(parts[i].substring(1));
      }
      return sb.append(parts[parts.length - 1].replace("$", "")).toString();
   }
}
