package com.vmware.srm.client.infrastructure.tasks;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/** One step of an operation run by the task executors. */
public interface ComposableTask {

   /** Starts the step; resolves with the task that tracks it, or null when there is none. */
   Promise<ManagedObjectReference> run();
}
