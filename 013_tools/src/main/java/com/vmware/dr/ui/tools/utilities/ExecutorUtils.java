/*
 * Wraps thread pools so that each task captures the ThreadContext of the thread that submits it
 * and runs under that context on the pool thread. ContextExecutor routes execute through bind, and
 * AbstractExecutorService builds submit and invokeAll on execute, so those calls are bound too;
 * lifecycle calls go straight to the wrapped pool. ContextScheduledExecutor adds the scheduling
 * methods and binds each task the same way.
 */
package com.vmware.dr.ui.tools.utilities;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Executors whose tasks run in the {@link ThreadContext} of the thread that submitted them.
 */
public class ExecutorUtils {

   public static ExecutorService createThreadContextExecutor(ThreadPoolExecutor executor) {
      return new ContextExecutor(executor);
   }

   public static ScheduledExecutorService createThreadContextScheduledExecutor(
         ScheduledThreadPoolExecutor executor) {
      return new ContextScheduledExecutor(executor);
   }

   /**
    * The context is read here on the submitting thread, not inside the lambda, which runs on the
    * pool thread.
    */
   private static Runnable bind(Runnable task) {
      ThreadContext context = ThreadContext.get();
      return () -> context.execute(task);
   }

   private static class ContextExecutor extends AbstractExecutorService {
      private final ExecutorService _executor;

      ContextExecutor(ExecutorService executor) {
         _executor = executor;
      }

      @Override
      public void execute(Runnable task) {
         _executor.execute(bind(task));
      }

      @Override
      public void shutdown() {
         _executor.shutdown();
      }

      @Override
      public List<Runnable> shutdownNow() {
         // The tasks returned are those handed to the pool, that is the wrappers made by bind
         // rather than the caller's runnables.
         return _executor.shutdownNow();
      }

      @Override
      public boolean isShutdown() {
         return _executor.isShutdown();
      }

      @Override
      public boolean isTerminated() {
         return _executor.isTerminated();
      }

      @Override
      public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
         return _executor.awaitTermination(timeout, unit);
      }
   }

   private static class ContextScheduledExecutor extends ContextExecutor implements ScheduledExecutorService {
      private final ScheduledExecutorService _scheduler;

      ContextScheduledExecutor(ScheduledExecutorService scheduler) {
         // Passing the scheduler to super makes plain execute and submit calls bound as well.
         super(scheduler);
         _scheduler = scheduler;
      }

      @Override
      public ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit) {
         return _scheduler.schedule(bind(task), delay, unit);
      }

      @Override
      public <V> ScheduledFuture<V> schedule(Callable<V> task, long delay, TimeUnit unit) {
         // Captured at scheduling time and handed to the task when it runs after the delay.
         ThreadContext context = ThreadContext.get();
         return _scheduler.schedule(() -> ThreadContext.setupContext(task, context), delay, unit);
      }

      @Override
      public ScheduledFuture<?> scheduleAtFixedRate(Runnable task, long initialDelay, long period, TimeUnit unit) {
         // The context is captured once, so every periodic run uses the submitter's context from
         // scheduling time.
         return _scheduler.scheduleAtFixedRate(bind(task), initialDelay, period, unit);
      }

      @Override
      public ScheduledFuture<?> scheduleWithFixedDelay(Runnable task, long initialDelay, long delay, TimeUnit unit) {
         return _scheduler.scheduleWithFixedDelay(bind(task), initialDelay, delay, unit);
      }
   }
}
