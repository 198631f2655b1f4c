/* Stand-in for the vmomi core library: a property of a data object or a managed object. */
package com.vmware.vim.vmomi.core.types;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Member;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.managedObjectType;

public class VmodlField {

   private final String _name;
   private final Class<?> _javaType;
   private final AnnotatedElement _element;

   VmodlField(String name, Class<?> javaType, AnnotatedElement element) {
      _name = name;
      _javaType = javaType;
      _element = element;
   }

   public String getName() {
      return _name;
   }

   public VmodlType getType() {
      return VmodlTypeMap.typeOf(_javaType);
   }

   /** The managed type a reference-valued property points at, from its managedObjectType annotation. */
   public ManagedObjectType getManagedObjectType() {
      managedObjectType target = _element.getAnnotation(managedObjectType.class);
      Class<?> type = ManagedObject.class;
      if (target != null) {
         try {
            type = Class.forName(target.value(), false, ((Member) _element).getDeclaringClass().getClassLoader());
         } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
         }
      }
      return (ManagedObjectType) VmodlTypeMap.typeOf(type);
   }

   @Override
   public String toString() {
      return _name;
   }
}
