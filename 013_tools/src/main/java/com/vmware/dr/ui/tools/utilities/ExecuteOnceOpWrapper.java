package com.vmware.dr.ui.tools.utilities;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs an operation at most once: the first invoke runs it on the calling thread, and every
 * invoke returns the same waiter with its outcome.
 */
public class ExecuteOnceOpWrapper<T> {

   private final Callable<T> _op;
   private final AtomicBoolean _started = new AtomicBoolean(false);
   private final OperationWaiter<T> _waiter = new OperationWaiter<>();

   public ExecuteOnceOpWrapper(Callable<T> op) {
      _op = op;
   }

   public OperationWaiter<T> invoke() {
      if (_started.compareAndSet(false, true)) {
         try {
            _waiter.setResult(_op.call());
         } catch (Exception e) {
            _waiter.setError(e);
         }
      }
      return _waiter;
   }
}
