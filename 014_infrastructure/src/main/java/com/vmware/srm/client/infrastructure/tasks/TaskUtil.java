package com.vmware.srm.client.infrastructure.tasks;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.exceptions.ExceptionUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Managed tasks (see {@link ManagedTasks}) and server tasks.
 */
public class TaskUtil {

   /**
    * Starts the work as a managed task and returns its reference at once. The task ends with the
    * work's result or error.
    */
   public static ManagedObjectReference toManagedTask(Supplier<? extends Promise<?>> work) {
      Promise<?> promise;
      try {
         promise = work.get();
      } catch (RuntimeException e) {
         promise = Promises.reject(e);
      }
      return ManagedTasks.register(promise);
   }

   /**
    * A managed task that follows the server task and, when it succeeds, runs onSuccess with the
    * task's result. It ends with that result once onSuccess is done.
    */
   public static ManagedObjectReference toManagedTask(Task serverTask,
         Function<ManagedObjectReference, Promise<?>> onSuccess) {
      return toManagedTask(() -> new TaskMonitor<ManagedObjectReference>(serverTask).start()
            .thenCompose(ref -> onSuccess.apply(ref).thenApply(ignored -> ref)));
   }

   public static Promise<TaskInfo> getTaskInfo(SrmService srm, MoRefData taskRef) {
      Task task = srm.createStub(taskRef);
      FuturePromise<TaskInfo> info = new FuturePromise<>();
      task.getInfo(info);
      return info;
   }

   /** Resolves with the task's result when it succeeds; taskRef may be a managed task. */
   public static Promise<Object> waitForTaskToFinish(SrmService srm,
         ManagedObjectReference taskRef) {
      if (ManagedTasks.isManaged(taskRef)) {
         return managed(taskRef);
      }
      return new TaskMonitor<Object>(srm.<Task>createStub(taskRef)).start();
   }

   /** Like {@link #waitForTaskToFinish}, the server found by the guid of the task; null is done. */
   static Promise<Object> waitFor(ServersView view, ManagedObjectReference taskRef) {
      if (taskRef == null) {
         return Promises.resolve(null);
      }
      if (ManagedTasks.isManaged(taskRef)) {
         return managed(taskRef);
      }
      return view.getServerBy(taskRef.getServerGuid()).thenCompose(server ->
            new TaskMonitor<Object>(server.service().<Task>createStub(taskRef)).start());
   }

   /** Resolves when all promises ended; fails with their errors if any failed. */
   static Promise<Void> whenAll(Collection<? extends Promise<?>> promises) {
      Promise<?>[] all = promises.toArray(new Promise<?>[0]);
      return Promises.allWithException(all).thenCompose(results -> {
         Exception error = ExceptionUtil.combine(Arrays.stream(all)
               .map(p -> results.getResult(p).getError()).toArray(Exception[]::new));
         return error == null ? Promises.<Void>resolve(null) : Promises.<Void>reject(error);
      });
   }

   private static Promise<Object> managed(ManagedObjectReference taskRef) {
      Promise<Object> promise = ManagedTasks.get(taskRef);
      return promise != null ? promise : Promises.reject(
            new IllegalArgumentException("Unknown managed task " + taskRef.getValue()));
   }
}
