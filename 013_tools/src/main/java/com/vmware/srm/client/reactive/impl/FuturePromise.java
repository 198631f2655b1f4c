/*
 * Adapts a settable promise to the blocking Future interface. The stub's set and setException
 * settle the promise. A CompletableFuture fed from the promise's own callbacks answers get, isDone
 * and isCancelled, so blocking waiters and callback users see the same outcome.
 */
package com.vmware.srm.client.reactive.impl;

import com.vmware.vim.vmomi.core.Future;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The callback of an asynchronous server call that is also the promise of its result: the stub
 * completes it through set or setException.
 */
public class FuturePromise<T> extends PromiseImpl<T> implements Future<T> {

   private final CompletableFuture<T> _future = new CompletableFuture<>();

   public FuturePromise() {
      // Registered once at construction so the inner future mirrors whichever outcome settles the
      // promise; without it get would block forever.
      onSuccess(_future::complete).onError(_future::completeExceptionally);
   }

   @Override
   public void set(T result) {
      setResult(result);
   }

   @Override
   public void setException(Exception fault) {
      setError(fault);
   }

   @Override
   public boolean cancel(boolean mayInterruptIfRunning) {
      // Cancelling fails the promise with a CancellationException and returns whatever setError
      // reports.
      return setError(new CancellationException());
   }

   @Override
   public boolean isCancelled() {
      return _future.isCancelled();
   }

   @Override
   public boolean isDone() {
      return _future.isDone();
   }

   @Override
   public T get() throws InterruptedException, ExecutionException {
      return _future.get();
   }

   @Override
   public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
      return _future.get(timeout, unit);
   }
}
