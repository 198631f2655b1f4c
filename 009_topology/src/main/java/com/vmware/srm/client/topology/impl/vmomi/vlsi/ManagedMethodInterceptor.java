package com.vmware.srm.client.topology.impl.vmomi.vlsi;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.PromiseResult;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.reactive.impl.utils.Exceptions;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.impl.vmomi.invocation.ShutdownException;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.Stub;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.apache.commons.lang.Validate;

/**
 * Implementation of MethodInterceptor specific to enhancer-implemented proxies. Adds auditing to invocations,
 * retries invocation failures based on exceptions and replaces inactive delegates (created using
 * {@link #createDelegateStub(ManagedObjectReference)}) with new ones.
 */
abstract class ManagedMethodInterceptor implements MethodInterceptor {
   private final Coordinator _coordinator;
   private final URI _server;
   private final String _serverDescription;

   ManagedMethodInterceptor(URI server, String serverDescription){
      // Counts calls in flight. onShutdown runs once, after shutdown() has been called and the
      // last counted call has finished.
      _coordinator = new Coordinator(){
         @Override
         String getHost() {
            return server.getHost();
         }

         @Override
         void doShutdown() {
            onShutdown();
         }
      };

      _server = server;
      // Interned, so interceptors with the same description share one String instance.
      _serverDescription = serverDescription.intern();
   }

   final public Object intercept(Object proxy, Method method, Object[] args, MethodProxy methodProxy){
      Validate.notEmpty(args, "args");
      Validate.notEmpty(args);

      // The last argument must be the vmomi Future that receives the result.
      Validate.isTrue(args[args.length - 1] instanceof Future);

      ManagedObjectProxy moProxy = (ManagedObjectProxy)proxy;
      ManagedObjectReference moRef = moProxy._getRef();

      // A delegate is obtained for every call, and the proxy's request context is copied onto it.
      Promise<? extends ManagedObject> moPromise = createDelegateStub(moRef).thenApply(mo -> {
         RequestContext rc = moProxy._getRequestContext();
         if (rc != null){
            ((Stub)mo)._setRequestContext(rc);
         }
         return mo;
      });

      // Make sure the last argument is a promise.

      Future lastArg = (Future)args[args.length - 1];

      // A plain Future is swapped for a FuturePromise in the caller's own args array. Its outcome
      // is copied back to the original Future.
      if (!(lastArg instanceof Promise)){
         FuturePromise<?> promiseArg = new FuturePromise<>();
         promiseArg.onSuccess(lastArg::set)
                   .onError(lastArg::setException);

         args[args.length - 1] = promiseArg;

         lastArg = promiseArg;
      }

      Future futureArg = lastArg;

      // Each attempt and all its retries run inside the coordinator, so shutdown waits for them. A
      // failure to create the delegate skips the coordinator and goes straight to the Future.
      moPromise.thenCompose(mo -> {

         Supplier<Promise> supplier = () -> process(moProxy, mo, method, methodProxy,
                                                    args, new ConcurrentHashMap<>(),
                                                    0);

         return _coordinator.invoke(supplier);
      }).onSuccess(futureArg::set)
        .onError(exc -> futureArg.setException((Exception) exc));

      // The result is delivered only through the Future, so this always returns null.
      return null;
   }

   /**
    * Actual virtual method that has to be implemented by descendants to create/return (if it is singleton)
    * new delegate
    * @param moRef reference to managed object for which delegate is needed.
    * @return promise of new managed object.
    */
   abstract Promise<? extends ManagedObject> createDelegateStub(ManagedObjectReference moRef);

   /**
    * Has to be implemeted by descendants, to make inspection on occurred exception and perform, reset or others
    * actions.
    * @param moProxy proxy the method was invoked on
    * @param mo delegate the method was invoked on
    * @param method invoked method
    * @param context invocation context
    * @param cause occurred exception
    * @param failedRetries number of failed tries so far
    * @return promise of whether the request should be retried
    */
   abstract Promise<Boolean> shouldRetryRequest(ManagedObjectProxy moProxy, ManagedObject mo, Method method, Map<String, Object> context, Exception cause, int failedRetries);

   abstract void beforeMethodInvoked(ManagedObject mo, Method method, Object[] args, Map<String, Object> context);

   abstract Object afterMethodInvoked(ManagedObject mo, Method method, Object[] args, Map<String, Object> context, Object result);

   abstract Throwable afterMethodInvoked(ManagedObject mo, Method method, Object[] args, Map<String, Object> context, Throwable t);

   final void shutdown(){
      _coordinator.shutdown();
   }

   abstract void onShutdown();


   private Promise process(ManagedObjectProxy moProxy, final ManagedObject mo, final Method method, final MethodProxy methodProxy,
                           final Object[] args, final Map<String, Object> context, final int failedTries){

      // If the before-hook throws, the call is rejected without invoking the method.
      try {
         beforeMethodInvoked(mo, method, args, context);
      }catch (RuntimeException re){
         return Promises.reject(re);
      }

      Promise result;

      try {
         result = invokeMethod(moProxy, mo, method, methodProxy, args);
      }catch (Throwable t){
         // transform error.
         Throwable transformedExc;
         // A synchronous throw is passed through the after-hook. If the hook itself throws, the
         // original error is rejected with the hook's failure attached as suppressed.
         try {
            transformedExc = afterMethodInvoked(mo, method, args, context, t);
         }catch (RuntimeException innerRe){
            t.addSuppressed(innerRe);

            return Promises.reject(Exceptions.wrap(t));
         }

         return Promises.reject(Exceptions.wrap(transformedExc));
      }

      return result.materialize().thenCompose(promiseResult -> {
         PromiseResult pr = (PromiseResult) promiseResult;
         if (pr.isSuccessful()){
            Object trasnformedResult = afterMethodInvoked(mo, method, args, context, (Object) pr.getResult());
            return Promises.resolve(trasnformedResult);
         } else {
            Exception cause = pr.getError();

            // The error is transformed before the shutdown and retry checks, so both act on the
            // transformed exception.
            cause = Exceptions.wrap(afterMethodInvoked(mo, method, args, context, cause));

            // ShutdownException is never retried.
            if (cause instanceof ShutdownException){
               // in case it was shutdown exception we are giving it to consumer and we are done.
               return Promises.reject(cause);
            }

            final Exception finalCause = cause;

            // Passes the count including this failure, so the first failure passes 1. A retry gets
            // a fresh context map but reuses the same args.
            return shouldRetryRequest(moProxy, mo, method, context, finalCause, failedTries + 1).thenCompose(retry -> {
               if (retry){
                  return process(moProxy, mo, method, methodProxy, args, new ConcurrentHashMap<>(), failedTries + 1);
               }else{
                  return Promises.reject(finalCause);
               }
            });
         }
      });

   }

   private Promise invokeMethod(ManagedObjectProxy moProxy, ManagedObject mo, Method method,
                                              MethodProxy methodProxy, Object[] args)
                                              throws Throwable {
      // Copied so each attempt gets its own result promise and the shared args stay unchanged.
      Object[] fixedArgs = Arrays.copyOf(args, args.length);
      FuturePromise result = new FuturePromise();
      fixedArgs[fixedArgs.length - 1] = result;

      // Its return value is ignored. The outcome arrives through result, which the logging
      // interceptor completes from its own promise.
      new LoggingMethodInterceptor(mo, _server, _serverDescription).intercept(moProxy, method, fixedArgs, methodProxy);

      return result;
   }
}
