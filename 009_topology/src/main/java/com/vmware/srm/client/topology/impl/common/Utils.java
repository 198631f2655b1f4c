/*
 * Owns two process-wide thread pools for topology work, one general and one scheduled. Both use a
 * naming thread factory and are wrapped by ExecutorUtils for thread context. Each pool logs tasks
 * that end with an error, and a JVM shutdown hook shuts down both.
 */
package com.vmware.srm.client.topology.impl.common;

import com.vmware.dr.ui.tools.utilities.ExecutorUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {
   private static final Logger LOGGER = LoggerFactory.getLogger(Utils.class);

   /**
    * Names threads prefix-1, prefix-2 and so on. Each thread is forced to be non-daemon, to run at
    * normal priority and to use this class's loader as its context loader.
    */
   public static class ThreadFactoryImpl implements ThreadFactory {
      final AtomicInteger nextThread;
      final String threadPrefix;

      public ThreadFactoryImpl(String prefix) {
         nextThread = new AtomicInteger(1);
         threadPrefix = prefix + "-%s";
      }

      @Override
      public Thread newThread(Runnable r) {
         final String name = String.format(threadPrefix, nextThread.getAndIncrement());
         // The override logs a warning with a stack trace whenever a different context class
         // loader is set later, so the code that replaced it can be found.
         Thread t = new Thread(r, name) {

            @Override
            public void setContextClassLoader(ClassLoader cl) {
               super.setContextClassLoader(cl);
               if (Utils.class.getClassLoader() != cl) {
                  LOGGER.warn("Overriding classloader with: '{}'", cl, new RuntimeException());
               }
            }
         };

         if (t.isDaemon()) {
            t.setDaemon(false);
         }

         if (t.getPriority() != Thread.NORM_PRIORITY) {
            t.setPriority(Thread.NORM_PRIORITY);
         }

         // This call also goes through the override, but it passes this class's own loader, so no
         // warning is logged.
         t.setContextClassLoader(Utils.class.getClassLoader());
         return t;
      }
   }

   private static final int EXEC_CORE_SIZE = 64;
   private static final int SCHED_EXEC_CORE_SIZE = 32;

   private static final ExecutorService EXEC;
   private static final ScheduledExecutorService SCHED_EXEC;

   static {
      // Core and maximum size are both 64 and the queue is unbounded, so at most 64 threads run
      // and any further tasks wait. Because core timeout is allowed, idle threads exit after 60
      // seconds.
      final ThreadPoolExecutor tes = new ThreadPoolExecutor(
            EXEC_CORE_SIZE,
            EXEC_CORE_SIZE,
            60,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(),
            // thread factory
            new ThreadFactoryImpl("srm-topology-thread")) {

         @Override
         protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
            if (t != null) {
               LOGGER.warn("Topology task finished with error: ", t);
            }
         }
      };

      tes.allowCoreThreadTimeOut(true);
      EXEC = ExecutorUtils.createThreadContextExecutor(tes);

      final ScheduledThreadPoolExecutor ses = new ScheduledThreadPoolExecutor(
            SCHED_EXEC_CORE_SIZE,
            new ThreadFactoryImpl("srm-topology-sched-thread")) {

         @Override
         protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
            // Scheduled tasks are wrapped in futures, so their exception is taken from the future
            // once it is done.
            if (t == null && r instanceof Future<?> && ((Future<?>) r).isDone()) {
               // get() returns at once here because isDone was already checked. A failure surfaces
               // as an ExecutionException, and its cause is then logged.
               try {
                  ((Future<?>) r).get();
               } catch (CancellationException ce) {
                  // Cancelled tasks are not errors.
               } catch (ExecutionException ee) {
                  t = ee.getCause();
               } catch (InterruptedException ie) {
                  Thread.currentThread().interrupt();
               }
            }
            if (t != null) {
               LOGGER.warn("Scheduled task finished with error: ", t);
            }
         }
      };

      // Cancelled scheduled tasks are removed from the queue at once instead of staying there
      // until their delay ends.
      ses.setRemoveOnCancelPolicy(true);
      SCHED_EXEC = ExecutorUtils.createThreadContextScheduledExecutor(ses);

      Runtime.getRuntime().addShutdownHook(new Thread() {

         @Override
         public void run() {
            EXEC.shutdown();
            SCHED_EXEC.shutdown();
         }
      });
   }

   public static Executor getExecutor() {
      return EXEC;
   }

   public static ScheduledExecutorService getScheduledExecutor() {
      return SCHED_EXEC;
   }
}
