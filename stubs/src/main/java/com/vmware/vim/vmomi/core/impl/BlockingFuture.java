/* Stand-in for the vmomi core library: a call callback whose result can be waited for. */
package com.vmware.vim.vmomi.core.impl;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import com.vmware.vim.vmomi.core.Future;

public class BlockingFuture<T> implements Future<T> {

   private final CompletableFuture<T> _result = new CompletableFuture<>();

   @Override
   public void set(T result) {
      _result.complete(result);
   }

   @Override
   public void setException(Exception fault) {
      _result.completeExceptionally(fault);
   }

   @Override
   public T get() throws InterruptedException, ExecutionException {
      return _result.get();
   }

   @Override
   public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
      return _result.get(timeout, unit);
   }

   @Override
   public boolean cancel(boolean mayInterruptIfRunning) {
      return _result.cancel(mayInterruptIfRunning);
   }

   @Override
   public boolean isCancelled() {
      return _result.isCancelled();
   }

   @Override
   public boolean isDone() {
      return _result.isDone();
   }
}
