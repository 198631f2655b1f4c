package com.vmware.srm.client.infrastructure.tasks;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.tasks.create.TaskHandle;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;
import java.util.function.Consumer;

/** Creates managed tasks. */
public class TasksFacade {

   /**
    * A managed task that follows several SRM or VC tasks, each on the server of its guid, and ends
    * when all ended; it fails if any failed.
    */
   public static ManagedObjectReference createSrmOrVcMultiTask(SrmServersView view,
         ManagedObjectReference[] tasks) {
      return TaskUtil.toManagedTask(() -> TaskUtil.whenAll(Arrays.stream(tasks)
            .map(task -> TaskUtil.waitFor(view, task)).toList()));
   }

   /** A managed task its holder ends by hand. */
   public static <T extends DrData> TaskHandle<T> createManagedTaskHandle() {
      return new TaskHandle<>();
   }

   /**
    * A managed task handed to starter; a starter that throws fails it. The handle is raw, so a
    * starter lambda can pass it on as the handle of its own result type.
    */
   @SuppressWarnings("rawtypes")
   public static ManagedObjectReference createManagedTask(Consumer<TaskHandle> starter) {
      TaskHandle<?> handle = createManagedTaskHandle();
      try {
         starter.accept(handle);
      } catch (RuntimeException e) {
         handle.fail(e);
      }
      return handle.getRef();
   }
}
