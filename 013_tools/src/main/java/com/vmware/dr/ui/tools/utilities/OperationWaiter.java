/*
 * A one-shot outcome holder: the first setResult or setError wins and later calls return false and
 * change nothing. Any number of threads block in get or getError until that outcome is set. Each
 * value is written before the latch opens, so released waiters see it.
 */
package com.vmware.dr.ui.tools.utilities;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class OperationWaiter<T> {

   public static class OperationWaiterException extends RuntimeException {

      private static final long serialVersionUID = 1L;

      public OperationWaiterException(Exception cause) {
         super(cause);
      }
   }

   private final AtomicBoolean _complete = new AtomicBoolean(false);
   private final CountDownLatch _latch = new CountDownLatch(1);
   private volatile T _result;
   private volatile Exception _error;

   /** Returns the result; a failure is thrown as OperationWaiterException. */
   public T get() {
      Exception error = getError();
      if (error != null) {
         throw new OperationWaiterException(error);
      }
      return _result;
   }

   /** Returns the failure, or null after a success. */
   public Exception getError() {
      try {
         _latch.await();
      } catch (InterruptedException ie) {
         // Restores the interrupt flag before rethrowing, since the checked InterruptedException
         // gets wrapped as unchecked.
         Thread.currentThread().interrupt();
         throw Exceptions.getRuntimeException(ie);
      }
      return _error;
   }

   public boolean setResult(T result) {
      if (!_complete.compareAndSet(false, true)) {
         return false;
      }
      // Written before countDown so that threads released from await read the result.
      _result = result;
      _latch.countDown();
      return true;
   }

   public boolean setError(Exception error) {
      // A null error is refused because getError returns null to signal success.
      if (error == null) {
         throw new IllegalArgumentException("error");
      }
      if (!_complete.compareAndSet(false, true)) {
         return false;
      }
      _error = error;
      _latch.countDown();
      return true;
   }
}
