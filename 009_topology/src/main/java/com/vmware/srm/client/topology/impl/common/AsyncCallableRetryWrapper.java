/*
 * Adapts a blocking Callable to the retrying promise wrapper by turning each attempt into a
 * promise through Promises.from.
 */
package com.vmware.srm.client.topology.impl.common;

import com.vmware.dr.ui.tools.reactive.impl.Promises;

import java.util.concurrent.Callable;

public class AsyncCallableRetryWrapper<T> extends AsyncOpRetryWrapper<T> {

   public AsyncCallableRetryWrapper(Callable<T> callable) {
      super(() -> Promises.from(callable));
   }

}
