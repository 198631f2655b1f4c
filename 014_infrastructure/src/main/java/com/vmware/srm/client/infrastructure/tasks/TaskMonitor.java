package com.vmware.srm.client.infrastructure.tasks;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.vim.binding.vim.Task;

/**
 * Polls a server task until it ends; resolves with its result or fails with its error.
 *
 * @param <T> the type of the task's result
 */
public class TaskMonitor<T> {

   private final com.vmware.srm.client.topology.impl.common.TaskMonitor<T> _monitor;

   public TaskMonitor(Task task) {
      _monitor = new com.vmware.srm.client.topology.impl.common.TaskMonitor<>(task);
   }

   /** @throws IllegalStateException when started twice */
   @SuppressWarnings("deprecation")
   public Promise<T> start() {
      return _monitor.start();
   }
}
