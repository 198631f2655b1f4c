/*
 * Creates managed object stubs as runtime subclasses of ManagedObjectProxy that also implement the
 * requested managed object interface, routing intercepted calls to a caller-supplied interceptor.
 * One cglib factory is built per interface on first use and cached; each stub is then made from it
 * by passing the reference to the proxy constructor and the caller's interceptor as the only
 * callback.
 */
package com.vmware.srm.client.topology.impl.vmomi.vlsi;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.sf.cglib.proxy.Callback;
import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.Factory;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

/**
 * Creates managed object stubs as cglib proxies of {@link ManagedObjectProxy}.
 */
public class StubCreator {

   private static final String NAME_SUFFIX = "_DR_GENERATED";

   /**
    * Callback of the prototype instance only; create swaps in the caller's interceptor, so a call
    * reaching this one means a stub without its own callback was used.
    */
   private static final MethodInterceptor PROTO_INTERCEPT = new MethodInterceptor() {
      @Override
      public Object intercept(Object obj, Method method, Object[] args, MethodProxy proxy) {
         throw new IllegalStateException("Calling method on a prototype method interceptor.");
      }

      @Override
      public String toString() {
         return "DR Prototype Method Interceptor";
      }
   };

   /**
    * Keyed by interface class; computeIfAbsent builds each factory at most once per key, even
    * under concurrent calls to create.
    */
   private static final ConcurrentMap<Class, Factory> FACTORY_CACHE = new ConcurrentHashMap<>();

   public static <T extends ManagedObject> T create(ManagedObjectReference moRef, Class<T> moClass,
         MethodInterceptor interceptor) {
      Factory factory = FACTORY_CACHE.computeIfAbsent(moClass, StubCreator::createFactory);

      return (T) factory.newInstance(
            new Class[] { ManagedObjectReference.class },
            new Object[] { moRef },
            new Callback[] { interceptor });
   }

   private static <T> Factory createFactory(final Class<T> moClass) {
      // Overriding setNamePrefix makes the generated class name depend only on the interface, and
      // with setAttemptLoad the enhancer tries to load an existing class of that name before
      // generating a new one.
      Enhancer enhancer = new Enhancer() {
         @Override
         protected void setNamePrefix(String namePrefix) {
            // Use a fixed name prefix per class instead of the given one.
            super.setNamePrefix(moClass.getName() + NAME_SUFFIX);
         }
      };
      enhancer.setSuperclass(ManagedObjectProxy.class);
      enhancer.setInterfaces(new Class[] { moClass });
      enhancer.setCallback(PROTO_INTERCEPT);
      enhancer.setUseFactory(true);
      enhancer.setAttemptLoad(true);  // default is false
      enhancer.setClassLoader(StubCreator.class.getClassLoader());
      // Creating one instance with a null reference yields the prototype Factory; it keeps
      // PROTO_INTERCEPT and is only used to make new instances.
      return (Factory) enhancer.create(
            new Class[] { ManagedObjectReference.class },
            new Object[] { null });
   }

}
