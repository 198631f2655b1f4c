package com.vmware.srm.client.infrastructure.tasks.create;

import com.vmware.dr.ui.tools.reactive.impl.PromiseImpl;
import com.vmware.srm.client.infrastructure.tasks.TaskUtil;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * A managed task ended by hand: its work is done elsewhere, which then completes or fails it.
 *
 * @param <T> the type of the result
 */
public class TaskHandle<T> {

   private final PromiseImpl<T> _promise = new PromiseImpl<>();
   private final ManagedObjectReference _ref = TaskUtil.toManagedTask(() -> _promise);

   public void complete(T result) {
      _promise.setResult(result);
   }

   public void fail(Exception e) {
      _promise.setError(e);
   }

   public ManagedObjectReference getRef() {
      return _ref;
   }
}
