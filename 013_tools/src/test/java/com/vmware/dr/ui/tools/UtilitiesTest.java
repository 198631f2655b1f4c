/*
 * Checks the thread-context utilities, the run-once wrapper and the rotation manager. The first
 * test opens a context holding operation id op-1 and a thread-local value. Inside it, it registers
 * a promise callback, an async dispatch and an executor task. It then settles the promise from a
 * different context and expects each callback to see the context it was registered in, with the
 * caller's thread left clean.
 */
package com.vmware.dr.ui.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vmware.dr.ui.tools.reactive.impl.AsyncDispatcherImpl;
import com.vmware.dr.ui.tools.reactive.impl.PromiseImpl;
import com.vmware.dr.ui.tools.utilities.ContextApplierImpl;
import com.vmware.dr.ui.tools.utilities.ExecuteOnceOpWrapper;
import com.vmware.dr.ui.tools.utilities.ExecutorUtils;
import com.vmware.dr.ui.tools.utilities.OpIdAccessor;
import com.vmware.dr.ui.tools.utilities.OperationWaiter;
import com.vmware.dr.ui.tools.utilities.RotationManager;
import com.vmware.dr.ui.tools.utilities.ThreadContext;
import com.vmware.dr.ui.tools.utilities.threadcontexthelpers.LogContextSetter;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class UtilitiesTest {

   private static final ThreadLocal<String> LOCAL = new ThreadLocal<>();

   /**
    * Renders the current operation id and LOCAL as "id/local"; "null/null" means neither is set.
    */
   private static String context() {
      return OpIdAccessor.get() + "/" + LOCAL.get();
   }

   @Test
   public void threadContextFollowsCallbacksAndTasks() throws Exception {
      // A single-thread pool, so the later plain task runs on the same worker that ran the context
      // task.
      ExecutorService executor = ExecutorUtils.createThreadContextExecutor(
            new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>()));
      PromiseImpl<String> promise = new PromiseImpl<>();
      CompletableFuture<String> inCallback = new CompletableFuture<>();
      CompletableFuture<String> inDispatcher = new CompletableFuture<>();
      Future<String> inTask = ThreadContext.setupContext(() -> ThreadContext.extendContext(() -> {
         promise.thenApply(value -> value + context()).onSuccess(inCallback::complete);
         new AsyncDispatcherImpl().dispatch(() -> inDispatcher.complete(context()));
         return executor.submit(UtilitiesTest::context);
      }, new ContextApplierImpl<>(LOCAL, "local")), LogContextSetter.createApplier("operationID", "op-1"));
      // Once setupContext returns, the calling thread has its previous empty context back.
      assertEquals("null/null", context());

      // Settled under op-2, yet the callback below reports op-1, the context in which it was
      // registered.
      ThreadContext.setupContext(() -> promise.setResult("done:"), LogContextSetter.createApplier("operationID", "op-2"));
      assertEquals("done:op-1/local", inCallback.get(5, TimeUnit.SECONDS));
      assertEquals("op-1/local", inTask.get(5, TimeUnit.SECONDS));
      assertEquals("op-1/local", inDispatcher.get(5, TimeUnit.SECONDS));
      // The worker thread does not keep the earlier task's context afterwards.
      assertEquals("null/null", executor.submit(UtilitiesTest::context).get());
      executor.shutdown();
   }

   @Test
   public void executeOnceRunsTheOperationOnce() throws Exception {
      AtomicInteger calls = new AtomicInteger();
      ExecuteOnceOpWrapper<Integer> once = new ExecuteOnceOpWrapper<>(calls::incrementAndGet);
      // A second thread races the first call; the counter shows the operation still ran once.
      Thread other = new Thread(() -> once.invoke().get());
      other.start();
      assertEquals(Integer.valueOf(1), once.invoke().get());
      other.join();
      assertSame(once.invoke(), once.invoke());
      assertEquals(1, calls.get());

      Exception failure = new Exception("load failed");
      ExecuteOnceOpWrapper<Void> failing = new ExecuteOnceOpWrapper<>(() -> {
         throw failure;
      });
      try {
         failing.invoke().get();
         fail();
      } catch (OperationWaiter.OperationWaiterException e) {
         assertSame(failure, e.getCause());
      }
      assertSame(failure, failing.invoke().getError());
   }

   @Test
   public void rotationVisitsEachItemOnceFromTheLastGoodStart() {
      List<String> items = Arrays.asList("A", "B", "C", "D");
      RotationManager<String> manager = new RotationManager<>(items);
      RotationManager.Rotation<String> rotation = manager.create();
      assertEquals("A", rotation.getCurrent());
      assertEquals("B", rotation.peekNext());
      // Traced on A,B,C,D: shifting 2 from A lands on C. A second shift of 2 would run past the
      // last item, so it returns false, and rotate then still yields D.
      assertTrue(RotationManager.shift(rotation, 2));
      assertEquals("C", rotation.getCurrent());
      assertEquals("D", rotation.peekNext());
      assertFalse(RotationManager.shift(rotation, 2));
      assertEquals("D", rotation.rotate());
      assertNull(rotation.peekNext());
      // After all four items have been visited, rotate returns null instead of wrapping.
      assertNull(rotation.rotate());

      // The last item reached becomes the start of the next rotation, which then wraps around to
      // A.
      assertEquals("D", manager.getCurrentStart());
      RotationManager.Rotation<String> next = manager.create();
      assertEquals("D", next.getCurrent());
      assertEquals("A", next.peekNext());
      // The test expects equality for the same items starting at D and inequality for a different
      // item list.
      assertEquals(new RotationManager<>(Arrays.asList("D", "C", "B", "A")), manager);
      assertFalse(manager.equals(new RotationManager<>(Arrays.asList("A", "B"))));
   }
}
