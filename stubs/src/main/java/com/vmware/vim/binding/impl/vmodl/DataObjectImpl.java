/*
 * Stand-in for the vmodl bindings: base of the stand-in data-object classes. Equality, hash and
 * text are computed from the declared fields, as data objects compare by value.
 */
package com.vmware.vim.binding.impl.vmodl;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.vmware.vim.binding.vmodl.DataObject;

public abstract class DataObjectImpl implements DataObject, Cloneable {

   private static final long serialVersionUID = 1L;

   private List<Field> fields() {
      List<Field> result = new ArrayList<>();
      for (Class<?> c = getClass(); c != DataObjectImpl.class; c = c.getSuperclass()) {
         for (Field f : c.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
               f.setAccessible(true);
               result.add(f);
            }
         }
      }
      return result;
   }

   private Object[] values() {
      List<Field> fields = fields();
      Object[] values = new Object[fields.size()];
      try {
         for (int i = 0; i < values.length; i++) {
            values[i] = fields.get(i).get(this);
         }
      } catch (IllegalAccessException e) {
         throw new IllegalStateException(e);
      }
      return values;
   }

   @Override
   public boolean equals(Object obj) {
      return obj != null && obj.getClass() == getClass()
            && Arrays.deepEquals(values(), ((DataObjectImpl) obj).values());
   }

   @Override
   public int hashCode() {
      return Arrays.deepHashCode(values());
   }

   @Override
   public Object clone() {
      try {
         return super.clone();
      } catch (CloneNotSupportedException e) {
         throw new IllegalStateException(e);
      }
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append('{');
      List<Field> fields = fields();
      Object[] values = values();
      for (int i = 0; i < values.length; i++) {
         sb.append(i == 0 ? "" : ", ").append(fields.get(i).getName()).append('=')
               .append(Arrays.deepToString(new Object[] {values[i]}));
      }
      return sb.append('}').toString();
   }
}
