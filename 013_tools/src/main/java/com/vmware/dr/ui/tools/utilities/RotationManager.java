package com.vmware.dr.ui.tools.utilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * Fail-over over a fixed set of equivalent items (for example the replicas of a service). Each
 * {@link Rotation} visits every item once, starting at the manager's current start; moving on
 * to another item makes it the start of later rotations. Managers are equal when they hold the
 * same items.
 */
public class RotationManager<T> {

   private final List<T> _items;
   private volatile int _start;

   public RotationManager(Collection<T> items) {
      _items = new ArrayList<>(items);
   }

   public Rotation<T> create() {
      return new Rotation<>(this, _start);
   }

   public T getCurrentStart() {
      return _items.get(_start);
   }

   /** Moves rotation n items on; false, and no move, when fewer than n items are left. */
   public static <T> boolean shift(Rotation<T> rotation, int n) {
      return rotation.move(n);
   }

   @Override
   public boolean equals(Object obj) {
      return obj instanceof RotationManager
            && new HashSet<>(_items).equals(new HashSet<>(((RotationManager<?>) obj)._items));
   }

   @Override
   public int hashCode() {
      return new HashSet<>(_items).hashCode();
   }

   @Override
   public String toString() {
      return "RotationManager" + _items;
   }

   public static class Rotation<T> {
      private final RotationManager<T> _manager;
      private final int _first;
      private int _visited;

      private Rotation(RotationManager<T> manager, int first) {
         _manager = manager;
         _first = first;
      }

      public synchronized T getCurrent() {
         return item(0);
      }

      /** Returns the item after the current one, or null when the current one is the last. */
      public synchronized T peekNext() {
         return item(1);
      }

      /** Moves to the next item and returns it, or returns null when all items were visited. */
      public synchronized T rotate() {
         return move(1) ? getCurrent() : null;
      }

      private synchronized boolean move(int n) {
         if (_visited + n >= _manager._items.size()) {
            return false;
         }
         _visited += n;
         _manager._start = index(0);
         return true;
      }

      private T item(int offset) {
         return _visited + offset < _manager._items.size() ? _manager._items.get(index(offset)) : null;
      }

      private int index(int offset) {
         return (_first + _visited + offset) % _manager._items.size();
      }
   }
}
