/*
 * Stand-in servers: the in-memory objects of one site. Each managed object is its reference plus a
 * map of its properties; a value may be a Supplier, read anew at each read. Changes must replace
 * values (set), not alter them in place, so that waiting property collectors see them.
 */
package standin;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public final class Store {

   private final Map<String, ManagedObjectReference> _refs = new LinkedHashMap<>();
   private final Map<String, Map<String, Object>> _props = new LinkedHashMap<>();
   private long _lastId = 1000;
   /** Counts the changes, so that a waiter that read the store outside its lock sees whether it missed one. */
   private long _changes;

   static String key(ManagedObjectReference ref) {
      return ref.getType() + ":" + ref.getValue();
   }

   /** Adds an object with this type and id; the reference carries the server guid. */
   public synchronized ManagedObjectReference add(String type, String id, String serverGuid, Object... nameValues) {
      ManagedObjectReference ref = new ManagedObjectReference(type, id, serverGuid);
      if (_refs.putIfAbsent(key(ref), ref) != null) {
         throw new IllegalArgumentException("Object exists: " + ref);
      }
      _props.put(key(ref), new LinkedHashMap<>());
      for (int i = 0; i < nameValues.length; i += 2) {
         set(ref, (String) nameValues[i], nameValues[i + 1]);
      }
      _changes++;
      notifyAll();
      return ref;
   }

   /** Adds an object with a new id "prefix-N". */
   public synchronized ManagedObjectReference create(String type, String idPrefix, String serverGuid,
         Object... nameValues) {
      return add(type, idPrefix + "-" + (++_lastId), serverGuid, nameValues);
   }

   public synchronized long changes() {
      return _changes;
   }

   public synchronized boolean exists(ManagedObjectReference ref) {
      return ref != null && _refs.containsKey(key(ref));
   }

   /** The stored reference (with its server guid) of the object, or null. */
   public synchronized ManagedObjectReference ref(ManagedObjectReference ref) {
      return _refs.get(key(ref));
   }

   public synchronized List<ManagedObjectReference> refs() {
      return new ArrayList<>(_refs.values());
   }

   public synchronized void remove(ManagedObjectReference ref) {
      _refs.remove(key(ref));
      _props.remove(key(ref));
      _changes++;
      notifyAll();
   }

   public Object get(ManagedObjectReference ref, String name) {
      Object value;
      synchronized (this) {
         Map<String, Object> props = _props.get(key(ref));
         value = props == null ? null : props.get(name);
      }
      // computed outside the lock: a Supplier may read the paired site's store, which may be reading this one
      return value instanceof Supplier ? ((Supplier<?>) value).get() : value;
   }

   /** The value at a property path; segments after the first are getters or fields of data objects. */
   public Object read(ManagedObjectReference ref, String path) {
      String[] names = path.split("\\.");
      Object value = get(ref, names[0]);
      for (int i = 1; i < names.length && value != null; i++) {
         value = member(value, names[i]);
      }
      return value;
   }

   /** The member of a data object: its getter's value, else its field's. */
   static Object member(Object target, String name) {
      if (target.getClass().isArray() && name.equals("length")) { // as "protectionGroup.length"
         return Array.getLength(target);
      }
      String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
      try {
         for (String getter : new String[] {"get" + suffix, "is" + suffix}) {
            try {
               return target.getClass().getMethod(getter).invoke(target);
            } catch (NoSuchMethodException e) {
               // try the next form
            }
         }
         for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
               Field field = c.getDeclaredField(name);
               field.setAccessible(true);
               return field.get(target);
            } catch (NoSuchFieldException e) {
               // look in the parent class
            }
         }
      } catch (ReflectiveOperationException e) {
         throw new IllegalStateException("Cannot read '" + name + "' of " + target, e);
      }
      return null;
   }

   /** The names of the set properties of the object. */
   public synchronized List<String> names(ManagedObjectReference ref) {
      Map<String, Object> props = _props.get(key(ref));
      return props == null ? new ArrayList<>() : new ArrayList<>(props.keySet());
   }

   /** Sets the property; null unsets it. */
   public synchronized void set(ManagedObjectReference ref, String name, Object value) {
      Map<String, Object> props = _props.get(key(ref));
      if (props == null) {
         throw new IllegalArgumentException("No object " + ref);
      }
      if (value == null) {
         props.remove(name);
      } else {
         props.put(name, value);
      }
      _changes++;
      notifyAll();
   }

   /** Adds an element to an array-valued property (creating the array of the element's class). */
   public synchronized void append(ManagedObjectReference ref, String name, Object element) {
      Object[] old = (Object[]) get(ref, name);
      Object[] result = old != null ? Arrays.copyOf(old, old.length + 1)
            : (Object[]) Array.newInstance(element.getClass(), 1);
      result[result.length - 1] = element;
      set(ref, name, result);
   }

   /** Removes the elements equal to the given one from an array-valued property. */
   public synchronized void removeFrom(ManagedObjectReference ref, String name, Object element) {
      Object[] old = (Object[]) get(ref, name);
      if (old != null) {
         set(ref, name, Arrays.stream(old).filter(e -> !e.equals(element))
               .toArray(n -> (Object[]) Array.newInstance(old.getClass().getComponentType(), n)));
      }
   }
}
