package com.vmware.srm.client.topology.impl.common;

import com.vmware.srm.client.topology.impl.utils.Exceptions;

import java.util.HashMap;
import java.util.Map;

/**
 * A registry that disallows get before add and waits for add instead.
 * @param <T> value type
 */
public class Registry<T> {

   /**
    * The map is only touched inside synchronized methods; the flag is volatile because
    * getIsRefreshing reads it unsynchronized.
    */
   private final Map<String, T> _valueById = new HashMap<>();
   private volatile boolean _isRefreshing = false;

   /**
    * Gets value that was added by given id.
    * In case does not exist waits for it until assignment done.
    * @param id
    * @return
    */
   @SuppressWarnings("unchecked")
   public synchronized <S extends T> S get(String id) {
      S value;
      // Waits only during a refresh; outside one, a missing id returns null at once. The loop
      // rechecks after every wakeup.
      while ((value = (S) _valueById.get(id)) == null && _isRefreshing) {
         try {
            wait();
         } catch (Exception e) {
            // An interrupt while waiting is rethrown unchecked.
            throw Exceptions.getRuntimeException(e);
         }
      }
      return value;
   }

   /**
    * Adds value by given id.
    * Notifies waiting gets if needed.
    * @param id
    * @param val
    */
   public synchronized <S extends T> void add(String id, S val) {
      // Waiters wake only when the id is new; replacing an existing value does not notify.
      if (_valueById.put(id, val) == null && _isRefreshing) {
         // new entries go in, notify
         notifyAll();
      }
   }

   /**
    * Switch to `refreshing` state.
    */
   public synchronized void beginRefresh() {
      // Refreshes cannot nest; a second begin throws.
      if (_isRefreshing) {
         throw new IllegalStateException("Already running.");
      }
      _isRefreshing = true;
   }

   /**
    * Switch to `not-refreshing` state.
    * Notifies waiting gets if needed.
    */
   public synchronized void endRefresh() {
      if (!_isRefreshing) {
         throw new IllegalStateException("Not running.");
      }

      // Releases all waiters; those whose id is still absent get null.
      _isRefreshing = false;
      // wake up any waiting gets
      notifyAll();
   }

   public boolean getIsRefreshing() {
      return _isRefreshing;
   }
}
