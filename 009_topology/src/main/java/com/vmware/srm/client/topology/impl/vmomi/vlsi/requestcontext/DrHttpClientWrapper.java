/*
 * Wraps a CloseableHttpAsyncClient in a cglib subclass proxy. The four-argument execute call is
 * routed to ExecuteHandler and every other method is dispatched straight to the wrapped client.
 * ExecuteHandler replaces the caller's FutureCallback with a FutureCallbackImpl, which records the
 * outcome in a FuturePromise and then forwards it to the caller's callback. When that promise
 * fails with RequestContext.RequestCompleted, the Future returned by execute is cancelled. The
 * static initializer builds a single prototype whose handlers have no client, and wrap creates a
 * new instance from it whose handlers are bound to the given client.
 */
package com.vmware.srm.client.topology.impl.vmomi.vlsi.requestcontext;

import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.reactive.impl.request.RequestContext;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;

import net.sf.cglib.proxy.Callback;
import net.sf.cglib.proxy.CallbackHelper;
import net.sf.cglib.proxy.Dispatcher;
import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.Factory;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.apache.commons.lang.Validate;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.nio.protocol.HttpAsyncRequestProducer;
import org.apache.http.nio.protocol.HttpAsyncResponseConsumer;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DrHttpClientWrapper {
   private static final Logger LOGGER = LoggerFactory.getLogger(DrHttpClientWrapper.class);
   /**
    * Proxy built once with placeholder handlers; used only as a Factory to create bound instances.
    */
   private static final Factory PROTOTYPE;
   /**
    * Placeholder handlers in the order the callback filter indexes them; getCallbacks keeps this
    * order.
    */
   private static final Callback[] CALLBACKS;

   private static final class FutureCallbackImpl<T> implements FutureCallback<T> {
      private final FuturePromise<T> _promise = new FuturePromise<>();
      private final FutureCallback<T> _delegate;

      private FutureCallbackImpl(FutureCallback<T> delegate) {
         _delegate = delegate;
      }

      @Override
      public void completed(T t) {
         // The promise is settled before the caller's callback runs; a null caller callback is
         // allowed and simply skipped.
         _promise.set(t);
         if (_delegate != null) {
            _delegate.completed(t);
         }
      }

      @Override
      public void failed(Exception e) {
         _promise.setException(e);
         if (_delegate != null) {
            _delegate.failed(e);
         }
      }

      @Override
      public void cancelled() {
         // Cancellation is recorded in the promise as a CancellationException failure.
         _promise.setException(new CancellationException());
         if (_delegate != null) {
            _delegate.cancelled();
         }
      }

      void setResultFuture(Future<T> resultFuture) {
         // Only a RequestCompleted failure cancels the HTTP future, with interruption; any other
         // failure leaves that future alone.
         _promise.onError(exc -> {
            if (exc instanceof RequestContext.RequestCompleted) {
               if (resultFuture.cancel(true)) {
                  LOGGER.debug("Cancelled http invocation.");
               }
            }
         });
      }
   }

   /**
    * The no-argument instance exists only for the prototype; if it is ever invoked, it throws
    * IllegalStateException.
    */
   private static final class ExecuteHandler implements MethodInterceptor {

      private final CloseableHttpAsyncClient _delegate;

      private ExecuteHandler() {
         _delegate = null;
      }

      private ExecuteHandler(CloseableHttpAsyncClient delegate) {
         Validate.notNull(delegate, "delegate");
         _delegate = delegate;
      }

      public Object intercept(Object obj, Method method, Object[] args, MethodProxy proxy) throws Throwable {
         if (_delegate == null) {
            throw new IllegalStateException();
         }
         // By the EXECUTE signature the last argument is the FutureCallback, which may be null.
         FutureCallback<?> callback = (FutureCallback<?>) args[args.length - 1];
         @SuppressWarnings({"unchecked", "rawtypes"})
         FutureCallbackImpl<?> impl = new FutureCallbackImpl(callback);
         args[args.length - 1] = impl;
         @SuppressWarnings({"unchecked", "rawtypes"})
         Future<?> result = (Future) proxy.invoke(_delegate, args);
         @SuppressWarnings({"unchecked", "rawtypes"})
         FutureCallbackImpl tmp = (FutureCallbackImpl) impl;
         // The cancel hook can only be attached here, after invoke, because the Future exists only
         // once execute returns.
         tmp.setResultFuture(result);
         return result;
      }
   }

   /**
    * cglib calls loadObject on every invocation of a non-execute method and runs the method on the
    * returned client.
    */
   private static final class DelegateHandler implements Dispatcher {

      private final CloseableHttpAsyncClient _delegate;

      private DelegateHandler() {
         _delegate = null;
      }

      private DelegateHandler(CloseableHttpAsyncClient delegate) {
         Validate.notNull(delegate, "delegate");
         _delegate = delegate;
      }

      public Object loadObject() {
         if (_delegate == null) {
            throw new IllegalStateException();
         }
         return _delegate;
      }
   }

   private static abstract class FilterImpl extends CallbackHelper {
      static final Method EXECUTE;
      static {
         try {
            // EXECUTE is looked up once; if the method is missing, class initialization fails with
            // a RuntimeException.
            EXECUTE = CloseableHttpAsyncClient.class.getMethod("execute", HttpAsyncRequestProducer.class,
               HttpAsyncResponseConsumer.class, HttpContext.class, FutureCallback.class);
         } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
         }
      }

      public FilterImpl() {
         // Only methods of CloseableHttpAsyncClient are scanned, with no extra interfaces, and
         // getCallback is called for each of them.
         super(CloseableHttpAsyncClient.class, new Class[0]);
      }
   }

   static {
      ExecuteHandler eh = new ExecuteHandler();
      DelegateHandler dh = new DelegateHandler();
      FilterImpl filter = new FilterImpl() {

         @Override
         protected Object getCallback(Method method) {
            // Methods match by Method.equals, so only the exact four-parameter execute overload is
            // intercepted.
            return EXECUTE.equals(method) ? eh : dh;
         }
      };
      CALLBACKS = filter.getCallbacks();
      Enhancer enhancer = new Enhancer();
      enhancer.setSuperclass(CloseableHttpAsyncClient.class);
      // Without this, the proxy would not implement Factory, and the cast below and newInstance in
      // wrap would fail.
      enhancer.setUseFactory(true);
      enhancer.setCallbackFilter(filter);
      enhancer.setCallbackTypes(filter.getCallbackTypes());
      enhancer.setCallbacks(CALLBACKS);
      PROTOTYPE = (Factory) enhancer.create(new Class[0], new Object[0]);
   }

   public static CloseableHttpAsyncClient wrap(CloseableHttpAsyncClient toWrap) {
      Validate.notNull(toWrap, "toWrap");
      // newInstance builds a fresh proxy of the same generated class with bound callbacks; the
      // prototype itself is left unchanged.
      return (CloseableHttpAsyncClient) PROTOTYPE.newInstance(getCallbacks(toWrap));
   }

   private static Callback[] getCallbacks(CloseableHttpAsyncClient client) {
      // Each placeholder becomes a handler of the same kind bound to client, in the same position,
      // so the filter's indexes still line up.
      return Arrays.stream(CALLBACKS)
         .map(callback -> callback instanceof ExecuteHandler ? new ExecuteHandler(client)
            : new DelegateHandler(client))
         .toArray(Callback[]::new);
   }
}
