/*
 * Forwards a cglib-intercepted call from a ManagedObjectProxy to a fixed target stub and writes
 * audit log entries. The last argument must be a Future. It is replaced, in a copied argument
 * array, by a FuturePromise. When that promise settles, the original future gets the result or
 * error and the outcome is logged. Exceptions thrown synchronously by the call are logged and
 * rethrown unchanged.
 */
package com.vmware.srm.client.topology.impl.vmomi.vlsi;

import com.vmware.dr.ui.tools.reactive.PromiseResult;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.Stub;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.Arrays;

import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Invokes the method on the target and provides auditing of the operation.
 */
class LoggingMethodInterceptor implements MethodInterceptor {
   private static final Logger AUDIT_LOGGER = LoggerFactory.getLogger("dr.audit.vmomi.serviceimpl");

   private final ManagedObject _target;

   private final String _logPrefix;

   LoggingMethodInterceptor(ManagedObject target, URI server, String serverDescription){
      _target = target;
      _logPrefix = serverDescription + " at " + server + ":";
   }

   @Override
   public Object intercept(Object obj, Method method, Object[] args, MethodProxy proxy) throws Throwable {
      Validate.notEmpty(args, "args");
      Validate.notEmpty(args);


      // The precondition guarantees the cast in fixArgs succeeds. A call whose last argument is
      // not a Future fails with IllegalArgumentException before anything is invoked.
      Validate.isTrue(args[args.length - 1] instanceof Future);

      // if requestcontext is available then use that on the target
      ManagedObjectProxy moProxy = (ManagedObjectProxy)obj;
      // The proxy's request context, when set, is copied onto the target so the forwarded call
      // carries it.
      RequestContext rc = moProxy._getRequestContext();
      if (rc != null) {
         ((Stub)_target)._setRequestContext(rc);
      }

      ManagedObjectReference ref = _target._getRef();

      try {
         // The call goes to _target, not to the intercepted proxy object, so the proxy's own
         // method is not entered again.
         return proxy.invoke(_target, fixArgs(method, ref, args));
      } catch (Throwable t) {
         // The trailing "." argument fills the last placeholder, so the message ends with a full
         // stop after the error.
         AUDIT_LOGGER.error("{} '{}' on '{}:{}:{}' failed with '{}'{}",
                 _logPrefix, method.getName(), ref.getType(), ref.getValue(), ref.getServerGuid(), t, ".");
         throw t;
      }
   }

   private Object[] fixArgs(Method method, ManagedObjectReference ref, Object[] args) {

      Future futureArg = (Future) args[args.length - 1];

      // Copying keeps the caller's array unchanged. Only the copy holds the substitute promise.
      Object[] fixedArgs = Arrays.copyOf(args, args.length);
      FuturePromise resultPromise = new FuturePromise();

      fixedArgs[fixedArgs.length - 1] = resultPromise;

      // materialize turns success and failure alike into a PromiseResult, so one callback handles
      // both. It forwards the outcome to the caller's future before logging.
      resultPromise.materialize().onSuccess(promiseResult -> {
         PromiseResult pr = (PromiseResult) promiseResult;
         if (pr.isSuccessful()) {
            futureArg.set(pr.getResult());
            AUDIT_LOGGER.info("{} '{}' on '{}:{}:{}' completed.",
                  _logPrefix, method.getName(), ref.getType(), ref.getValue(), ref.getServerGuid());


         } else {
            Exception cause = pr.getError();
            futureArg.setException(cause);

            AUDIT_LOGGER.warn("{} '{}' on '{}:{}:{}' failed with '{}'{}",
                  _logPrefix, method.getName(), ref.getType(), ref.getValue(), ref.getServerGuid(), cause, ".");
         }

      });

      return fixedArgs;
   }
}
