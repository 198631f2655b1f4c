package com.vmware.srm.client.reactive.impl.request;

import com.vmware.dr.ui.tools.reactive.Promise;

import java.util.concurrent.Callable;

/**
 * The request scope of server calls. This client ends no call when a request completes, so
 * every call already runs outside a request scope and RequestCompleted is never raised.
 */
public class RequestContext {

   /** The failure of a call whose request completed while the call was in flight. */
   public static class RequestCompleted extends Exception {
      private static final long serialVersionUID = 1L;
   }

   /** Starts op detached from the current request, so its calls outlive that request. */
   public static <T> Promise<T> noContext(Callable<? extends Promise<T>> op) throws Exception {
      return op.call();
   }
}
