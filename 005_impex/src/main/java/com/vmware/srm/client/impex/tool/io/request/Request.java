/*
 * Base for a single interactive question. Subclasses implement handle to collect an answer, and
 * execute runs it and publishes the outcome to a promise that callers get from getResult. The
 * final flag and getExitStatus let a driver recognise the terminating request.
 */
package com.vmware.srm.client.impex.tool.io.request;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.PromiseImpl;
import com.vmware.srm.client.impex.tool.io.InputWaiterRequester;

public abstract class Request<T>
{
   private final boolean _isFinal;

   private final PromiseImpl<T> _promise = new PromiseImpl<T>();

   public Request(boolean isFinal)
   {
      _isFinal = isFinal;
   }

   public Promise<T> getResult()
   {
      return _promise;
   }

   /**
    * Fills the same promise directly, without calling handle.
    */
   public Promise<T> resolve(T result)
   {
      _promise.setResult(result);
      return getResult();
   }

   public boolean isFinal()
   {
      return _isFinal;
   }

   public final void execute()
   {
      try
      {
         T result = handle();
         _promise.setResult(result);
      }
      catch (RuntimeException e)
      {
         // The error is stored in the promise and also rethrown, so both whoever waits on the
         // promise and the caller of execute see the failure.
         _promise.setError(e);
         throw e;
      }
   }

   public abstract T handle();

   public InputWaiterRequester.ExitStatus getExitStatus()
   {
      throw new IllegalStateException("Non-final request.");
   }

}
