package com.vmware.srm.client.impex.utils;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Follows a server task until it ends.
 */
public interface TaskMonitor {

    /**
     * @return a promise of the task's result, or of its error when the task fails
     */
    <T> Promise<T> monitor(ManagedObjectReference task);
}
