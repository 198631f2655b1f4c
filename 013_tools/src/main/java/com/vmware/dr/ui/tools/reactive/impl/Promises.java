/*
 * Builds promises from values, failures, callables and timers, and combines several promises into
 * one. The combinators attach callbacks to each input and count outcomes with an AtomicInteger, so
 * the last outcome to arrive settles the combined promise, on whatever thread it arrives. Outcomes
 * are gathered in an identity map that the accessor classes read back by promise.
 */
package com.vmware.dr.ui.tools.reactive.impl;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.PromiseResult;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Factories and combinators of promises.
 */
public final class Promises {

   /**
    * One shared daemon thread runs every delayed promise, so pending delays do not keep the JVM
    * alive, and their setResult calls run on this thread.
    */
   private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread thread = new Thread(r, "promise-timer");
      thread.setDaemon(true);
      return thread;
   });

   private Promises() {
   }

   /** The outcomes of the promises given to allWithException, looked up by promise. */
   public static class PromiseResultAccessor {
      /**
       * Filled by allWithException with an IdentityHashMap, so only the very promise objects that
       * were awaited are found, not equal copies.
       */
      private final Map<Promise<?>, PromiseResult<?>> _results;

      private PromiseResultAccessor(Map<Promise<?>, PromiseResult<?>> results) {
         _results = results;
      }

      @SuppressWarnings("unchecked")
      public <T> PromiseResult<T> getResult(Promise<T> promise) {
         PromiseResult<T> result = (PromiseResult<T>) _results.get(promise);
         // A promise that was not awaited has no entry; that is reported here rather than returned
         // as null.
         if (result == null) {
            throw new IllegalArgumentException("Not an awaited promise: " + promise);
         }
         return result;
      }
   }

   /** The values of the promises given to all, looked up by promise. */
   public static class ResultAccessor {
      private final PromiseResultAccessor _results;

      private ResultAccessor(PromiseResultAccessor results) {
         _results = results;
      }

      public <T> T getResult(Promise<T> promise) {
         return _results.getResult(promise).getResult();
      }
   }

   public static <T> Promise<T> resolve(T value) {
      PromiseImpl<T> result = new PromiseImpl<>();
      result.setResult(value);
      return result;
   }

   public static <T> Promise<T> reject(Exception error) {
      PromiseImpl<T> result = new PromiseImpl<>();
      result.setError(error);
      return result;
   }

   /** Calls callable now; what it throws rejects the promise. */
   public static <T> Promise<T> from(Callable<T> callable) {
      try {
         // The callable runs at once on the calling thread, so the promise is already settled when
         // it is returned.
         return resolve(callable.call());
      } catch (Exception e) {
         return reject(e);
      }
   }

   /** Resolves with value after delayMillis. */
   public static <T> Promise<T> createDelayedPromise(long delayMillis, T value) {
      PromiseImpl<T> result = new PromiseImpl<>();
      TIMER.schedule(() -> result.setResult(value), delayMillis, TimeUnit.MILLISECONDS);
      return result;
   }

   /** Waits for every promise; resolves with their outcomes, whether they failed or not. */
   public static Promise<PromiseResultAccessor> allWithException(Promise<?>... promises) {
      PromiseImpl<PromiseResultAccessor> result = new PromiseImpl<>();
      Map<Promise<?>, PromiseResult<?>> results = new IdentityHashMap<>();
      AtomicInteger left = new AtomicInteger(promises.length);
      // With no promises the loop below never runs and no count reaches zero, so the empty outcome
      // is set here.
      if (promises.length == 0) {
         result.setResult(new PromiseResultAccessor(results));
      }
      for (Promise<?> promise : promises) {
         promise.materialize().onSuccess(outcome -> {
            // Outcomes may arrive on different threads, and IdentityHashMap is not thread-safe.
            synchronized (results) {
               results.put(promise, outcome);
            }
            // Only the call that takes the count to zero settles the result: with three promises
            // it goes 3, 2, 1, 0, and the third outcome to arrive builds the accessor.
            if (left.decrementAndGet() == 0) {
               result.setResult(new PromiseResultAccessor(results));
            }
         });
      }
      return result;
   }

   /** Resolves with the values when all promises succeed; rejects with the first failure. */
   public static Promise<ResultAccessor> all(Promise<?>... promises) {
      PromiseImpl<ResultAccessor> result = new PromiseImpl<>();
      for (Promise<?> promise : promises) {
         // Registered before waiting for all outcomes, so the first failure rejects the combined
         // promise without waiting for the rest.
         promise.onError(result::setError);
      }
      allWithException(promises).onSuccess(results -> result.setResult(new ResultAccessor(results)));
      return result;
   }

   /** Resolves with the first value; rejects with the last failure when all fail. */
   @SafeVarargs
   public static <T> Promise<T> anyOf(Promise<? extends T>... promises) {
      PromiseImpl<T> result = new PromiseImpl<>();
      AtomicInteger left = new AtomicInteger(promises.length);
      for (Promise<? extends T> promise : promises) {
         promise.onSuccess(result::setResult).onError(error -> {
            // Only failures count down, so rejection needs every promise to fail: with two
            // failures the count goes 2, 1, 0 and the second error is kept.
            if (left.decrementAndGet() == 0) {
               result.setError(error);
            }
         });
      }
      return result;
   }
}
