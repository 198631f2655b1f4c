/*
 * Exercises the promise and stream layer: chaining, combining and failure flow through promises,
 * stream operators and completion, and replay by caching streams. The helpers await and error turn
 * a promise into a blocking result or its failure, bounded by five seconds, so a promise that
 * never settles fails the test instead of hanging it.
 */
package com.vmware.dr.ui.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.PromiseResult;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.impl.CachingStream;
import com.vmware.dr.ui.tools.reactive.impl.PromiseImpl;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.reactive.impl.StreamImpl;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.srm.client.reactive.impl.FuturePromise;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class ReactiveTest {

   /**
    * Bridges the callbacks into a CompletableFuture and rethrows the cause of a failure, so
    * assertions see the promise's own exception rather than the ExecutionException wrapper.
    */
   static <T> T await(Promise<T> promise) throws Exception {
      CompletableFuture<T> future = new CompletableFuture<>();
      promise.onSuccess(future::complete).onError(future::completeExceptionally);
      try {
         return future.get(5, TimeUnit.SECONDS);
      } catch (ExecutionException e) {
         throw (Exception) e.getCause();
      }
   }

   static Exception error(Promise<?> promise) throws Exception {
      // Materializing turns a failure into a successful PromiseResult, so the error can be read
      // without catching.
      PromiseResult<?> result = await(promise.materialize());
      assertFalse(result.isSuccessful());
      return result.getError();
   }

   @Test
   public void chainsValuesAndFailures() throws Exception {
      FuturePromise<Integer> source = new FuturePromise<>();
      // Traced: 1 becomes 2, then "v2", then "v2!" once combined with "!".
      Promise<String> chained = source.thenApply(i -> i + 1)
            .thenCompose(i -> Promises.resolve("v" + i))
            .thenCombine(Promises.resolve("!"), (a, b) -> a + b);
      source.set(1);
      // A second settle after set is expected to be ignored: both the chain and get still see 1.
      source.setException(new IllegalStateException("ignored"));
      assertEquals("v2!", await(chained));
      assertEquals(Integer.valueOf(1), source.get());

      IllegalStateException thrown = new IllegalStateException("boom");
      List<Exception> seen = new ArrayList<>();
      Promise<Integer> failed = Promises.resolve(1).<Integer>thenApply(i -> {
         throw thrown;
      }).thenApply(i -> i + 1).onError(seen::add);
      assertSame(thrown, error(failed));
      assertEquals(Arrays.asList(thrown), seen);
      assertSame(thrown, error(Promises.resolve(1).thenCombineCompose(failed, (a, b) -> Promises.resolve(a))));
      // An exception thrown inside an onSuccess callback is expected to fail the promise that
      // onSuccess returns.
      assertSame(thrown, error(Promises.resolve(1).onSuccess(i -> {
         throw thrown;
      })));
   }

   @Test
   public void combinesMany() throws Exception {
      Promise<Integer> one = Promises.resolve(1);
      Promise<String> two = Promises.createDelayedPromise(20, "two");
      Promise<Integer> bad = Promises.reject(new IllegalArgumentException());
      assertEquals("two", await(Promises.all(one, two)).getResult(two));
      assertTrue(error(Promises.all(one, two, bad)) instanceof IllegalArgumentException);
      Promises.PromiseResultAccessor results = await(Promises.allWithException(one, bad));
      assertEquals(Integer.valueOf(1), results.getResult(one).getResult());
      assertFalse(results.getResult(bad).isSuccessful());
      // anyOf is expected to take the first success even when a failure is listed before it, and
      // to fail when both inputs fail.
      assertEquals(Integer.valueOf(1), await(Promises.anyOf(bad, one)));
      assertTrue(error(Promises.anyOf(bad, bad)) instanceof IllegalArgumentException);
   }

   @Test
   public void streamsTransformAndComplete() throws Exception {
      StreamImpl<Integer> source = new StreamImpl<>();
      PromiseImpl<Integer> late = new PromiseImpl<>();
      // Traced for 1,2,3: the filter keeps 1 and 3, map gives 10 and 30, flatMap gives
      // 10,11,30,31, and the merge adds 5 and later 7.
      Promise<List<Integer>> collected = source.filter(i -> i % 2 == 1)
            .map(i -> i * 10)
            .flatMap(i -> Streams.just(i, i + 1))
            .merge(late, Streams.just(5))
            .collect();
      Promise<Integer> sum = source.reduce(0, Integer::sum);
      Promise<Integer> first = source.filter(i -> i > 2).next();
      for (int i = 1; i <= 3; i++) {
         source.publishNext(i);
      }
      source.publishComplete();
      assertTrue(source.isComplete());
      assertEquals(Integer.valueOf(3), await(first));
      assertEquals(Integer.valueOf(6), await(sum));
      AtomicBoolean done = new AtomicBoolean();
      collected.onSuccess(items -> done.set(true));
      // collect waits for every merged source, and late is still unsettled, so the callback has
      // not run yet.
      assertFalse(done.get());
      late.setResult(7);
      List<Integer> items = await(collected);
      // Sorted so the check does not rely on the order across merged sources.
      items.sort(null);
      assertEquals(Arrays.asList(5, 7, 10, 11, 30, 31), items);
      assertTrue(error(Streams.empty().next()) instanceof Stream.StreamCompleteException);
      assertTrue(error(Streams.from(Promises.resolve(1), Promises.reject(new IllegalStateException())).collect())
            instanceof IllegalStateException);
      assertTrue(error(Streams.just(1).map(i -> i / 0).collect()) instanceof ArithmeticException);
   }

   @Test
   public void cachingStreamReplaysToLateSubscribers() throws Exception {
      StreamImpl<String> plain = new StreamImpl<>();
      StreamImpl<String> caching = new CachingStream<>();
      // both is built before any value is published; plain keeps nothing, so "lost" never reaches
      // the later collect.
      Stream<String> both = caching.merge(plain);
      plain.publishNext("lost");
      caching.publishNext("a");
      caching.publishNext("b");
      caching.publishComplete();
      // Subscribed after caching completed, yet "b" still arrives because the caching stream
      // replays its values.
      assertEquals("b", await(both.filter("b"::equals).next()));
      Promise<List<String>> all = both.collect();
      plain.publishNext("c");
      plain.publishComplete();
      assertEquals(Arrays.asList("a", "b", "c"), await(all));
      assertEquals(Arrays.asList("a", "b"), await(caching.collect()));
      // A plain stream subscribed after completion yields completion with no values.
      assertTrue(await(plain.collect()).isEmpty());
   }
}
