/*
 * Supplies one shared, process-wide pool of at most 96 threads named "vr-plugin-thread-N". Tasks
 * beyond 96 wait in an unbounded queue, and idle threads exit after 60 seconds, so the pool can
 * shrink to zero between bursts.
 */
package com.vmware.srm.o11n.util.pcutil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutorUtil {
   private static final Logger LOGGER = LoggerFactory.getLogger(ExecutorUtil.class);
   private static final int EXEC_CORE_SIZE = 96;

   private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(EXEC_CORE_SIZE, EXEC_CORE_SIZE, 60, TimeUnit.SECONDS,
      new LinkedBlockingQueue<>(), new ThreadFactoryImpl("vr-plugin-thread")) {
      @Override
      protected void afterExecute(Runnable r, Throwable t) {
         super.afterExecute(r, t);
         // A non-null t is the exception that ended the task; it is only logged here, never
         // rethrown.
         if (t != null) {
            LOGGER.warn("VR plugin client task finished with error: ", t);
         }
      }
   };
   static {
      // Core threads ignore the keep-alive time by default, so without this all 96 would stay
      // alive once created.
      EXECUTOR.allowCoreThreadTimeOut(true);
   }

   public static class ThreadFactoryImpl implements ThreadFactory {

      final AtomicInteger nextThread = new AtomicInteger(1);

      final String threadPrefix;

      public ThreadFactoryImpl(String prefix) {
         threadPrefix = prefix + "-%s";
      }

      @Override
      public Thread newThread(Runnable r) {
         // The counter starts at 1, so the first thread is named "vr-plugin-thread-1".
         String name = String.format(threadPrefix, nextThread.getAndIncrement());
         Thread t = new Thread(r, name);
         // A new Thread copies daemon status and priority from the thread creating it, so both are
         // reset explicitly.
         if (t.isDaemon()) {
            t.setDaemon(false);
         }
         if (t.getPriority() != Thread.NORM_PRIORITY) {
            t.setPriority(Thread.NORM_PRIORITY);
         }
         return t;
      }
   }

   public static ExecutorService getExecutor() {
      return EXECUTOR;
   }
}
