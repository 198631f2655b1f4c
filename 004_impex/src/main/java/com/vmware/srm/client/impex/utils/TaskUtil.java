package com.vmware.srm.client.impex.utils;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.tasks.TaskMonitor;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;

/**
 * Waits for tasks of an SRM server.
 */
public class TaskUtil {

    /**
     * @return a promise of the task's result (the object the task created), or of its error
     */
    public static Promise<ManagedObjectReference> monitorTask(SrmService service,
            ManagedObjectReference task) {
        return new TaskMonitor<ManagedObjectReference>(service.<Task>createStub(task)).start();
    }

    /**
     * Resolves when every task has ended; rejects with the first error if any of them failed.
     */
    public static Promise<Void> waitTasks(SrmService service, ManagedObjectReference[] tasks) {
        Promise<?>[] monitors = Arrays.stream(tasks)
                .map(task -> monitorTask(service, task))
                .toArray(Promise<?>[]::new);
        return Promises.allWithException(monitors)
                .thenCompose(done -> Promises.all(monitors))
                .thenApply(done -> null);
    }
}
