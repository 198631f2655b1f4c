/*
 * Shares one promise among callers and runs the operation only when nothing is cached. A failed
 * attempt clears the cache, so the next get() retries. After a success, reset() clears the cache
 * once.
 */
package com.vmware.srm.client.topology.impl.common;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.utilities.ExecuteOnceOpWrapper;
import com.vmware.dr.ui.tools.utilities.OperationWaiter;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.apache.commons.lang.Validate;

public class AsyncOpRetryWrapper<T> {

   private final Supplier<Promise<T>> _opProvider;
   private final AtomicReference<ExecuteOnceOpWrapper<Promise<T>>> _resultRef;
   private final AtomicBoolean _resetable;

   public AsyncOpRetryWrapper(Supplier<Promise<T>> opSupplier) {
      Validate.notNull(opSupplier, "opSupplier");

      this._resultRef = new AtomicReference<>(null);
      this._resetable = new AtomicBoolean(false);

      // The resetable flag is set only on success, so calling reset() before any success returns
      // false and leaves the cache as it is.
      this._opProvider = () -> opSupplier.get().thenApply(result -> {
         this._resetable.set(true);
         return result;
      });
   }

   public Promise<T> get() {
      ExecuteOnceOpWrapper<Promise<T>> myWrapper = null;

      // Loops until it either reuses a wrapper that is already installed or installs this caller's
      // own wrapper by winning the compare-and-set against null.
      do {
         ExecuteOnceOpWrapper<Promise<T>> current = this._resultRef.get();
         if (current != null) {
            try {
               return current.invoke().get();
            } catch (OperationWaiter.OperationWaiterException e) {
               return Promises.reject(e);
            }
         } else {
            if (myWrapper == null) {
               myWrapper = new ExecuteOnceOpWrapper<>(this::startOp);
            }
         }
         // try to set my wrapper as current - retry if failed
      } while (!this._resultRef.compareAndSet(null, myWrapper));

      Promise<T> result;
      try {
         result = myWrapper.invoke().get();
      } catch (OperationWaiter.OperationWaiterException e) {
         // Clearing the slot makes the next get() start a fresh attempt rather than replay the
         // failure.
         this._resultRef.set(null);
         return Promises.reject(e);
      }

      // An asynchronous rejection also clears the slot, while a success stays cached until
      // reset().
      return result.onError((err) -> this._resultRef.set(null));
   }

   public boolean reset() {
      // getAndSet lets only one of several concurrent reset calls succeed after each success.
      if (this._resetable.getAndSet(false)) {
         this._resultRef.set(null);
         return true;
      } else {
         return false;
      }
   }

   private Promise<T> startOp() {
      return _opProvider.get();
   }
}
