/*
 * Blocks the calling thread on a reactive promise and turns a rejection into a thrown exception.
 * One overload waits with no limit through an OperationWaiter, and the other waits with a
 * millisecond deadline through a latch.
 */
package com.vmware.srm.client.topology.impl.common;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.PromiseResult;
import com.vmware.dr.ui.tools.utilities.Exceptions;
import com.vmware.dr.ui.tools.utilities.OperationWaiter;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Blocking utilities for waiting reactive results
 */
public class SyncUtils {
   /**
    * Blocks until the promise completes.
    * @param srcPromise Contains result or exception.
    * @return result once available
    */
   public static <T> T getSync(Promise<T> srcPromise) {
      OperationWaiter<T> resultWaiter = new OperationWaiter<>();

      srcPromise
            .onSuccess(resultWaiter::setResult)
            .onError(resultWaiter::setError);

      // A recorded error takes precedence over the result and is rethrown unchecked through
      // Exceptions.getRuntimeException.
      Exception exc = resultWaiter.getError();
      if (exc == null) {
         return resultWaiter.get();
      } else {
         throw Exceptions.getRuntimeException(exc);
      }
   }

   public static <T> T getSync(final Promise<T> resultPromise, final long waitMillis)
         throws InterruptedException, OperationWaiter.OperationWaiterException, TimeoutException {
      // A latch of one lets whichever callback fires first release the waiting thread. The result
      // or error is stored before countDown, so it is visible once await returns.
      final CountDownLatch latch = new CountDownLatch(1);
      final AtomicReference<PromiseResult<T>> resultRef = new AtomicReference<>(null);

      resultPromise
            .onError((exc) -> {
               resultRef.set(PromiseResult.fromException(exc));
               latch.countDown();
            })
            .onSuccess((value) -> {
               resultRef.set(PromiseResult.fromResult(value));
               latch.countDown();
            });

      // await returns false if waitMillis passes before either callback fires, for example 0 with
      // no callback fired yet, and that raises a TimeoutException.
      if (!latch.await(waitMillis, TimeUnit.MILLISECONDS)) {
         throw new TimeoutException();
      }

      PromiseResult<T> result = resultRef.get();
      if (result.isSuccessful()) {
         return result.getResult();
      } else {
         // Failures are wrapped in a checked OperationWaiterException, unlike the unchecked
         // rethrow in the one-argument overload.
         throw new OperationWaiter.OperationWaiterException(result.getError());
      }
   }
}
