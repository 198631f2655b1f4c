/* Stand-in for the vmomi core library: a data-object type; its properties are the fields of its class. */
package com.vmware.vim.vmomi.core.types;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class DataObjectType extends VmodlType {

   protected DataObjectType(Class<?> typeClass) {
      super(typeClass, Kind.DATA_OBJECT);
   }

   public VmodlField getProperty(String name) {
      for (Class<?> c = getTypeClass(); c != null && c != Object.class; c = c.getSuperclass()) {
         for (Field f : c.getDeclaredFields()) {
            if (f.getName().equals(name) && !Modifier.isStatic(f.getModifiers())) {
               return new VmodlField(name, f.getType(), f);
            }
         }
      }
      return null;
   }
}
