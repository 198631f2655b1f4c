package com.vmware.srm.client.infrastructure.tasks;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;

import java.util.Set;

/** Runs tasks at the same time. */
public class ParallelTasksExecutor {

   /**
    * Resolves when every task and the task tracking it ended; fails if any failed.
    */
   public static Promise<?> runTasks(Set<ComposableTask> tasks, SrmServersView view) {
      return TaskUtil.whenAll(tasks.stream()
            .map(task -> task.run().thenCompose(ref -> TaskUtil.waitFor(view, ref))).toList());
   }
}
