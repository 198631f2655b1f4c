package com.vmware.srm.client.topology.impl.vmomi.vlsi;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.topology.impl.vmomi.invocation.ShutdownException;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/**
 * Coordinates group execution of multiple invocations. Keeps counter that
 * tracks ongoing operations.
 */
public abstract class Coordinator {
   /**
    * Becomes false on shutdown. From then on, new invocations are rejected.
    */
   private final AtomicBoolean _running = new AtomicBoolean(true);
   private final AtomicInteger _ongoingInvocations = new AtomicInteger(0);

   // This indicated that shutdown has been executed.
   private final AtomicBoolean _doShutdown = new AtomicBoolean(false);

   /**
    * Invokes passed operation within coordinator. Should be used by relevant classes for
    * each entry point of ay operation which need to be tracked.
    * @param supplier operation to be executed.
    * @return promise of the operation result.
    */
   public Promise invoke(Supplier<Promise> supplier){
      if (! _running.get()) {
         return Promises.reject(new ShutdownException(getHost()));
      }

      // Increment before the second check. If shutdown() ran between the first check and this
      // increment, it may have seen zero and skipped internalShutdown, so this path decrements and
      // runs it itself.
      _ongoingInvocations.incrementAndGet();
      if (! _running.get()) {
         if (_ongoingInvocations.decrementAndGet() == 0) {
            internalShutdown();
         }
         return Promises.reject(new ShutdownException(getHost()));
      }

      Promise result;

      try {
         result = supplier.get();
      }catch (RuntimeException re){
         if (_ongoingInvocations.decrementAndGet() == 0 && ! _running.get()) {
            internalShutdown();
         }
         return Promises.reject(re);
      }

      // We need to wait for completion of operation to get notified that it has been completed.
      // Materialize is used as we "don't care" about actual result.

      result.materialize().onSuccess(none -> {
         // The last invocation to finish after shutdown triggers internalShutdown, whether it
         // succeeded or failed.
         if (_ongoingInvocations.decrementAndGet() == 0 && ! _running.get()) {
            internalShutdown();
         }
      });

      return result;
   }

   public void shutdown(){
      if (_running.getAndSet(false)){
         // if it were stopped and ongoing invocation
         // is 0 so we can perform shutdown right away.
         if (_ongoingInvocations.get() == 0){
            internalShutdown();
         }
      }
   }

   abstract String getHost();

   abstract void doShutdown();

   private void internalShutdown(){
      // compareAndSet runs doShutdown at most once, even when shutdown() and the last invocation
      // both see zero.
      if (_doShutdown.compareAndSet(false, true)){
         doShutdown();
      }
   }
}
