package com.vmware.srm.client.infrastructure.tasks;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Queue;

/** Runs tasks one after another. */
public class SequentialTasksExecutor {

   /**
    * Returns a managed task at once. It runs each task after the previous one and the task
    * tracking it ended, and fails at the first error.
    */
   public static ManagedObjectReference runTasks(Queue<ComposableTask> tasks, SrmService service) {
      return TaskUtil.toManagedTask(() -> runNext(tasks, service));
   }

   private static Promise<Object> runNext(Queue<ComposableTask> tasks, SrmService service) {
      ComposableTask task = tasks.poll();
      if (task == null) {
         return Promises.resolve(null);
      }
      return task.run()
            .thenCompose(ref -> ref == null ? Promises.resolve(null)
                  : TaskUtil.waitForTaskToFinish(service, ref))
            .thenCompose(ignored -> runNext(tasks, service));
   }
}
