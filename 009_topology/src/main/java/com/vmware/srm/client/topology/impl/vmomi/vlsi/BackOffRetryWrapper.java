package com.vmware.srm.client.topology.impl.vmomi.vlsi;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.utilities.Exceptions;
import com.vmware.dr.ui.tools.utilities.ExecuteOnceOpWrapper;
import com.vmware.dr.ui.tools.utilities.ExpBackOffCalculator;
import com.vmware.dr.ui.tools.utilities.OperationWaiter;
import com.vmware.dr.ui.tools.utilities.ThreadContext;
import com.vmware.srm.client.topology.impl.common.Utils;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tries to execute operation if all is good then operation will be only tried once.
 * If operation fails with exception that match {@link #shouldDoBackOff(Exception)} predicate
 * then execution wrapped operation is going to be postponed by using {@link com.vmware.dr.ui.tools.utilities.ExpBackOffCalculator}
 * @param <T> Result type.
 */
public abstract class BackOffRetryWrapper<T> {
   private static final Logger LOGGER = LoggerFactory.getLogger(BackOffRetryWrapper.class);
   private static final ScheduledExecutorService SCHED_EXEC = Utils.getScheduledExecutor();

   // Supplier that invokes the actual operation. It performs invocation under thread context,
   // passed in this object.
   private final Supplier<Promise<T>> _opProvider;
   /**
    * Holds the current attempt. Null means the next get() starts a new one. It is cleared after a
    * failed invoke, after a failure that is not backed off, by ClearOp once the backoff delay
    * ends, and by reset().
    */
   private final AtomicReference<ExecuteOnceOpWrapper<Promise<T>>> _resultRef = new AtomicReference<>(null);
   /**
    * Becomes true only after an attempt succeeds, so reset() does nothing until then. reset() sets
    * it back to false, so each success allows one reset.
    */
   private final AtomicBoolean _resetable = new AtomicBoolean(false);
   /**
    * Volatile because promise callbacks on other threads replace it while the scheduled backoff
    * reads it.
    */
   private volatile ExpBackOffCalculator _calculator;
   private final String _description;
   private final ThreadContext _context;

   protected BackOffRetryWrapper(Supplier<Promise<T>> opSupplier, String description){

      Validate.notNull(opSupplier, "opSupplier");
      _calculator = new ExpBackOffCalculator();
      _description = description;

      Callable<Promise<T>> call = () -> {
         LOGGER.info("Invoking retryable op for {}#{}", _description, hashCode());

         // A success restarts the backoff, so the next temporary failure waits the first interval
         // again.
         return opSupplier.get().thenApply(result -> {
            // reset everything
            _calculator = new ExpBackOffCalculator();
            // reset will be enabled from now on.
            _resetable.set(true);
            return result;
         });
      };

      // This is the context that is used when an operation is invoked.
      _context = ThreadContext.get();

      /**
       * This is the the OP provider. It introduces a different thread context to be used while operation.
       * This will prevent wrong thread context propagation.
       */
      _opProvider = () -> {
         try {
            // Runs under the context captured at construction, not under the context of whichever
            // thread calls get().
            return ThreadContext.setupContext(call, _context);
         } catch (Exception e) {
            // Failures from the context setup or from the supplier become a rejected promise, so
            // get() always returns a promise.
            return Promises.reject(e);
         }
      };
   }

   /**
    * To be implemented by the descendant of this class to add logic about if should or let's say
    * should not perform backoff mechanism for occurred exception.
    * @param error the occurred exception
    * @return <code>true</code> if backoff should be done (we have temporary error) else <code>false</code>
    */
   protected abstract boolean shouldDoBackOff(Exception error);



   /**
    * Clears the wrapper, so when {@link #get()} is invoked again operation will be attempted to be
    * executed. This will clear all the cached errors.
    * @return <code>true</code> if operation has been reseted, or <code>false</code> if there was nothing
    * to reset.
    */
   public boolean reset(){
      // getAndSet lets only one of several concurrent callers perform the reset.
      if (_resetable.getAndSet(false)){

         Callable<Boolean> call = () -> {
            LOGGER.info("Resetting retryable op for {}#{}", _description, hashCode());
            _resultRef.set(null);
            return true;
         };
         try {
            return ThreadContext.setupContext(call, _context);
         } catch (Exception e) {
            throw Exceptions.getRuntimeException(e);
         }
      }

      return false;
   }

   /**
    * @return in case operation is failing with exceptions out of {@link #shouldDoBackOff(Exception)}
    * this method will keep returning reference to this failed operation. Otherwise, it will perform retryable
    * operation attempt.
    */
   public Promise<T> get(){


      // The wrapper is created lazily, so the op provider is only used when
      // we are going to start a new op.
      ExecuteOnceOpWrapper<Promise<T>> myWrapper = null;


      // If another thread installs an attempt between the read and the compareAndSet, the loop
      // comes round and joins that attempt. myWrapper is created at most once.
      do {
         ExecuteOnceOpWrapper<Promise<T>> current = _resultRef.get();
         if (current != null){
            // Someone else is executing or already executed. In this case, we will return same response.
            OperationWaiter<Promise<T>> waiter = current.invoke();
            Exception exc = waiter.getError();
            if (exc == null) {
               return waiter.get();
            }else{
               return Promises.reject(exc);
            }
         }else{
            // Try to execute new operation. However it may happen that another thread has
            // set new value In the same slot. In this case let's retry again from very start.
            if (myWrapper == null){
               myWrapper = new ExecuteOnceOpWrapper<>(this::startOp);
            }
         }
      } while (!_resultRef.compareAndSet(null, myWrapper));

      // Only the thread whose compareAndSet won gets here, so the operation is started once per
      // slot.
      return executeAndRetry(myWrapper);
   }


   /**
    * Starts the wrapped operation.
    */
   private Promise<T> startOp(){
      return _opProvider.get();
   }

   private Promise<T> executeAndRetry(ExecuteOnceOpWrapper<Promise<T>> current){
      OperationWaiter<Promise<T>> waiter = current.invoke();

      Exception invokeExc = waiter.getError();

      if (invokeExc != null) {
         // For some reason we were unable to execute operation
         _calculator = new ExpBackOffCalculator();
         // The slot is cleared at once, so the next get() tries again without any backoff delay.
         _resultRef.lazySet(null);
         return Promises.reject(invokeExc);
      }

      Promise<T> result = waiter.get();

      // On success the slot keeps the resolved promise, so later get() calls return it without
      // running the operation again.
      return result.onError(innerExc -> {

         // On a temporary failure the failed promise stays in the slot until ClearOp runs, so
         // callers in that window get the same failure. Each consecutive temporary failure takes
         // the next interval.
         if (shouldDoBackOff(innerExc)){
            // OK we had some temporary failure. Let's reset everything after error back off.

            Runnable run = () -> {
               long after = _calculator.nextBackOffInterval();

               LOGGER.warn("Retryable op for {}#{} failed. Resetting after {} milliseconds",
                       _description,
                       hashCode(),
                       after);

               // ClearOp holds only a weak reference, so a pending schedule does not keep this
               // wrapper reachable.
               SCHED_EXEC.schedule(new ClearOp(this), after, TimeUnit.MILLISECONDS);
            };

            ThreadContext.setupContext(run, _context);

         } else {
            // Non temporary failure. let's try to retry operation again.
            _calculator = new ExpBackOffCalculator();
            // The slot is cleared at once, so the next get() starts a fresh attempt.
            _resultRef.lazySet(null);
         }
      });
   }

   /**
    * Delayed task that empties the slot once the backoff interval ends.
    */
   private static final class ClearOp implements Runnable {
      private final WeakReference<BackOffRetryWrapper<?>> _ref;

      private ClearOp(BackOffRetryWrapper<?> wrapper){
         _ref = new WeakReference<>(wrapper);
      }

      @Override
      public void run() {
         BackOffRetryWrapper<?> wrapper = _ref.get();
         if (wrapper == null){
            // all good. wrapper is freed and it is eligable for GC
            return;
         }else{
            wrapper._resultRef.lazySet(null);
         }
      }
   }
}
