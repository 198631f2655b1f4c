package com.vmware.dr.ui.tools.reactive.impl;

import com.vmware.dr.ui.tools.utilities.ThreadContext;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks one after another on a background thread, in the context of their submitter.
 */
public class AsyncDispatcherImpl {

   private final ExecutorService _executor = Executors.newSingleThreadExecutor(r -> {
      Thread thread = new Thread(r, "async-dispatcher");
      thread.setDaemon(true);
      return thread;
   });

   public void dispatch(Runnable task) {
      ThreadContext context = ThreadContext.get();
      _executor.execute(() -> context.execute(task));
   }
}
