/*
 * Base for key-to-value lookups. It copies the given map when constructed, so later changes to
 * that map don't show through, and it exposes key and value views only to subclasses.
 */
package com.vmware.srm.client.impex.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class Lookup<T, U> {
   private final Map<T, U> _wrapped;

   protected Lookup(Map<T, U> toWrap) {
      this._wrapped = new HashMap<>(toWrap);
   }

   protected Set<T> keySet() {
      return _wrapped.keySet();
   }

   protected Collection<U> values() {
      return _wrapped.values();
   }

   public boolean containsKey(T key) {
      return _wrapped.containsKey(key);
   }

   public U get(T key) {
      return _wrapped.get(key);
   }
}
