package com.vmware.dr.ui.tools.utilities;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/**
 * The per-thread state (log operation id, thread-locals) that work started on one thread takes
 * along to the threads and callbacks that continue it. A context is a fixed list of appliers;
 * running a task in a context first clears the appliers of the thread's current context, then
 * applies its own, and undoes both afterwards. As an Executor it runs tasks at once, in itself.
 */
public final class ThreadContext implements Executor {

   private static final ThreadLocal<ThreadContext> CURRENT = new ThreadLocal<>();
   private static final ThreadContext EMPTY = new ThreadContext();

   private final ContextApplier[] _appliers;

   private ThreadContext(ContextApplier... appliers) {
      _appliers = appliers;
   }

   /** Returns the context the current thread runs in. */
   public static ThreadContext get() {
      ThreadContext current = CURRENT.get();
      return current == null ? EMPTY : current;
   }

   /** Runs task in exactly context. */
   public static <T> T setupContext(Callable<T> task, ThreadContext context) throws Exception {
      if (context == get()) {
         return task.call();
      }
      Runnable restore = context.enter();
      try {
         return task.call();
      } finally {
         restore.run();
      }
   }

   public static void setupContext(Runnable task, ThreadContext context) {
      context.execute(task);
   }

   /** Runs task in a new context made of the given appliers only. */
   public static <T> T setupContext(Callable<T> task, ContextApplier... appliers) throws Exception {
      return setupContext(task, new ThreadContext(appliers));
   }

   /** Runs task in the current context plus applier. */
   public static <T> T extendContext(Callable<T> task, ContextApplier applier) throws Exception {
      ContextApplier[] current = get()._appliers;
      ContextApplier[] appliers = Arrays.copyOf(current, current.length + 1);
      appliers[current.length] = applier;
      return setupContext(task, new ThreadContext(appliers));
   }

   @Override
   public void execute(Runnable task) {
      if (this == get()) {
         task.run();
         return;
      }
      Runnable restore = enter();
      try {
         task.run();
      } finally {
         restore.run();
      }
   }

   private Runnable enter() {
      ThreadContext previous = CURRENT.get();
      Deque<Runnable> undo = new ArrayDeque<>();
      for (ContextApplier applier : get()._appliers) {
         undo.push(applier.remove());
      }
      for (ContextApplier applier : _appliers) {
         undo.push(applier.apply());
      }
      CURRENT.set(this);
      return () -> {
         undo.forEach(Runnable::run);
         CURRENT.set(previous);
      };
   }
}
