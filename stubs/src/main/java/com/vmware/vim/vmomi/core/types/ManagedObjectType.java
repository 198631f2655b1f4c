/* Stand-in for the vmomi core library: a managed-object type; its properties are the getters of its interface. */
package com.vmware.vim.vmomi.core.types;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

import com.vmware.vim.vmomi.core.Future;

public class ManagedObjectType extends VmodlType {

   private volatile Map<String, ManagedProperty> _properties;

   protected ManagedObjectType(Class<?> typeClass) {
      super(typeClass, Kind.MANAGED_OBJECT);
   }

   public ManagedProperty[] getManagedProperties() {
      return properties().values().toArray(new ManagedProperty[0]);
   }

   public ManagedProperty getManagedProperty(String name) {
      return properties().get(name);
   }

   /** getX() / isX() and getX(Future) methods of the interface and its parents are the properties. */
   private Map<String, ManagedProperty> properties() {
      if (_properties == null) {
         Map<String, ManagedProperty> result = new LinkedHashMap<>();
         for (Method m : getTypeClass().getMethods()) {
            Class<?>[] params = m.getParameterTypes();
            boolean async = params.length == 1 && Future.class.isAssignableFrom(params[0]);
            String n = m.getName();
            int prefix = n.startsWith("get") ? 3 : n.startsWith("is") ? 2 : 0;
            if (prefix == 0 || n.length() == prefix || !(async || params.length == 0)) {
               continue;
            }
            Type type = async ? m.getGenericParameterTypes()[0] : m.getGenericReturnType();
            if (async) {
               type = type instanceof ParameterizedType
                     ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
            }
            String name = Character.toLowerCase(n.charAt(prefix)) + n.substring(prefix + 1);
            result.putIfAbsent(name, new ManagedProperty(name, rawClass(type), m));
         }
         _properties = result;
      }
      return _properties;
   }

   private static Class<?> rawClass(Type type) {
      if (type instanceof Class) {
         return (Class<?>) type;
      }
      if (type instanceof ParameterizedType) {
         return rawClass(((ParameterizedType) type).getRawType());
      }
      if (type instanceof GenericArrayType) {
         return java.lang.reflect.Array.newInstance(rawClass(((GenericArrayType) type).getGenericComponentType()), 0)
               .getClass();
      }
      return Object.class;
   }
}
