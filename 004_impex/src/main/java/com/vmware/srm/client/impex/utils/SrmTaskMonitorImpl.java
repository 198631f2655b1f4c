/*
 * Follows a task in two asynchronous steps. First the servers view finds the server whose guid the
 * task reference carries. Then a Task stub is built on that server's service and passed to the
 * infrastructure TaskMonitor, whose start() promise becomes the result.
 */
package com.vmware.srm.client.impex.utils;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.tasks.TaskMonitor;
import com.vmware.srm.client.topology.client.view.Server;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Follows a task on the server of the view whose guid the task's reference carries.
 */
public class SrmTaskMonitorImpl implements com.vmware.srm.client.impex.utils.TaskMonitor {

    private final SrmServersView _view;

    public SrmTaskMonitorImpl(SrmServersView view) {
        _view = view;
    }

    /**
     * The implements clause names the impex TaskMonitor in full because the simple name
     * TaskMonitor is imported here for the infrastructure class that does the actual following.
     */
    @Override
    public <T> Promise<T> monitor(ManagedObjectReference task) {
        return _view.<Server<?>>getServerBy(task.getServerGuid())
                .thenCompose(server -> new TaskMonitor<T>(server.service().<Task>createStub(task)).start());
    }
}
