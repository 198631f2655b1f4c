/* Stand-in for the vmomi core library: the callback a server stub completes with a call's result. */
package com.vmware.vim.vmomi.core;

import java.util.concurrent.ExecutionException;

public interface Future<T> extends java.util.concurrent.Future<T> {

   /** Completes the call with its result. */
   void set(T result);

   /** Completes the call with its fault or transport error. */
   void setException(Exception fault);

   /** Completes a call that has no result. */
   default void set() {
      set(null);
   }

   @Override
   T get() throws InterruptedException, ExecutionException;
}
