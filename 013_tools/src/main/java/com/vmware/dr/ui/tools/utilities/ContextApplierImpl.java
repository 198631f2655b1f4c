/*
 * Sets one thread-local to a fixed value while applied, and clears it to null on remove.
 */
package com.vmware.dr.ui.tools.utilities;

/**
 * Sets a thread-local to a fixed value while the context is applied.
 */
public class ContextApplierImpl<T> implements ContextApplier {

   private final ThreadLocal<T> _threadLocal;
   private final T _value;

   public ContextApplierImpl(ThreadLocal<T> threadLocal, T value) {
      _threadLocal = threadLocal;
      _value = value;
   }

   @Override
   public Runnable apply() {
      return set(_value);
   }

   @Override
   public Runnable remove() {
      return set(null);
   }

   private Runnable set(T value) {
      // The restore action puts back the value found here, so nested apply and restore pairs
      // unwind in reverse order.
      T previous = _threadLocal.get();
      _threadLocal.set(value);
      return () -> _threadLocal.set(previous);
   }
}
