/* Stand-in for the vmomi core library: a property of a managed object, read through its getter. */
package com.vmware.vim.vmomi.core.types;

import java.lang.reflect.Method;

public class ManagedProperty extends VmodlField {

   /** The getter of the property on the managed-object interface. */
   public static final class Accessor {
      private final Method _method;

      Accessor(Method method) {
         _method = method;
      }

      public Method getMethod() {
         return _method;
      }
   }

   private final Accessor _accessor;

   ManagedProperty(String name, Class<?> javaType, Method getter) {
      super(name, javaType, getter);
      _accessor = new Accessor(getter);
   }

   public Accessor getAccessor() {
      return _accessor;
   }
}
