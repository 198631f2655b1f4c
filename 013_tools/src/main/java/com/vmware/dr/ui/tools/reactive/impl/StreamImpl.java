/*
 * Pushes items to subscribers by queuing every state change (publish, end, subscribe, unsubscribe)
 * as a signal that one draining thread runs at a time. Each subscriber is wrapped so its callbacks
 * run in the ThreadContext captured at subscription, and a throwing callback is only logged.
 * Operators build derived streams that give each subscriber its own relay StreamImpl, fed by fresh
 * subscriptions to the sources, and cancelling tears down both sides. Terminal operations
 * subscribe through fold and cancel once their promise settles.
 */
package com.vmware.dr.ui.tools.reactive.impl;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.Publisher;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.Subscriber;
import com.vmware.dr.ui.tools.reactive.Subscription;
import com.vmware.dr.ui.tools.utilities.ThreadContext;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A stream that its owner feeds with publishNext and ends with publishComplete or publishError.
 * Subscribers get the items published after they subscribe (CachingStream also replays the
 * earlier ones) and the end, also when they subscribe after it. Signals are delivered one at a
 * time, in order, each in the ThreadContext of the subscribing thread.
 */
public class StreamImpl<T> implements Stream<T> {

   private static final Logger LOGGER = LoggerFactory.getLogger(StreamImpl.class);

   private final Object _lock = new Object();
   private final Deque<Runnable> _signals = new ArrayDeque<>();
   private boolean _draining;
   /**
    * Set before the end signal runs, so isComplete can be true before subscribers are told.
    */
   private volatile boolean _complete;
   // Touched only by signals, which run one at a time.
   private final List<Subscriber<? super T>> _subscribers = new ArrayList<>();
   /**
    * Null unless caching; it holds every item published before the end, replayed to each new
    * subscriber.
    */
   private final List<T> _cache;
   /**
    * End action of the first publishError or publishComplete; once it is set, later items and ends
    * are dropped and late subscribers receive it.
    */
   private Consumer<Subscriber<? super T>> _end;

   public StreamImpl() {
      this(false);
   }

   StreamImpl(boolean caching) {
      _cache = caching ? new ArrayList<>() : null;
   }

   public void publishNext(T item) {
      signal(() -> {
         if (_end == null) {
            if (_cache != null) {
               _cache.add(item);
            }
            _subscribers.forEach(subscriber -> subscriber.onNext(item));
         }
      });
   }

   public void publishError(Exception error) {
      end(subscriber -> subscriber.onError(error));
   }

   public void publishComplete() {
      end(Subscriber::onComplete);
   }

   public boolean isComplete() {
      return _complete;
   }

   private void end(Consumer<Subscriber<? super T>> end) {
      _complete = true;
      signal(() -> {
         if (_end == null) {
            _end = end;
            _subscribers.forEach(end);
            _subscribers.clear();
         }
      });
   }

   @Override
   public Subscription<T> subscribe(Subscriber<? super T> subscriber) {
      // Captured on the subscribing thread, so callbacks run in this context whichever thread
      // drains the signals.
      ThreadContext context = ThreadContext.get();
      Subscriber<T> bound = subscriber(item -> deliver(context, () -> subscriber.onNext(item)),
            error -> deliver(context, () -> subscriber.onError(error)),
            () -> deliver(context, subscriber::onComplete));
      // Replay and registration form one signal, so no item published meanwhile is missed or
      // delivered twice.
      signal(() -> {
         if (_cache != null) {
            _cache.forEach(bound::onNext);
         }
         if (_end != null) {
            _end.accept(bound);
         } else {
            _subscribers.add(bound);
         }
      });
      // Removal is a signal too, so items queued before cancel still arrive.
      return subscription(this, subscriber, () -> signal(() -> _subscribers.remove(bound)));
   }

   /** Runs signal after the ones before it, never two at once. */
   private void signal(Runnable signal) {
      // The first thread to find no drain in progress runs every queued signal, including ones
      // other threads add meanwhile; so a publish may return before delivery, and a callback that
      // publishes here queues its signal instead of recursing.
      synchronized (_lock) {
         _signals.add(signal);
         if (_draining) {
            return;
         }
         _draining = true;
      }
      for (;;) {
         Runnable next;
         synchronized (_lock) {
            next = _signals.poll();
            // Clearing _draining in the same locked block as the empty poll means a concurrent add
            // is either polled by this loop or starts its own drain.
            if (next == null) {
               _draining = false;
               return;
            }
         }
         next.run();
      }
   }

   /** Runs a subscriber's callback in its context; a failing subscriber does not stop the stream. */
   private static void deliver(ThreadContext context, Runnable callback) {
      // The throw is logged and dropped, so the drain goes on with the remaining subscribers and
      // signals.
      try {
         context.execute(callback);
      } catch (RuntimeException e) {
         LOGGER.warn("Stream subscriber failed: ", e);
      }
   }

   @Override
   public <U> Stream<U> map(Function<? super T, ? extends U> fn) {
      // A throw from fn fails the mapped stream; the source's completion completes it.
      return derived(relay -> feed(this, relay, item -> relay.publishNext(fn.apply(item))));
   }

   @Override
   public Stream<T> filter(Predicate<? super T> predicate) {
      return derived(relay -> feed(this, relay, item -> {
         if (predicate.test(item)) {
            relay.publishNext(item);
         }
      }));
   }

   @Override
   public <U> Stream<U> flatMap(Function<? super T, ? extends Publisher<? extends U>> fn) {
      return derived(relay -> {
         // Counts the outer source plus each unfinished inner; the relay completes at zero.
         // Example: two items and then outer completion take it 1, 2, 3, 2, and both inners
         // completing take it to 1, 0.
         AtomicInteger active = new AtomicInteger(1);
         // Concurrent because item callbacks add to it on the delivering thread while cancel may
         // iterate it.
         Queue<Runnable> cancels = new ConcurrentLinkedQueue<>();
         Runnable done = () -> {
            if (active.decrementAndGet() == 0) {
               relay.publishComplete();
            }
         };
         // Outer completion goes to done rather than publishComplete, so inners still running keep
         // the relay open.
         cancels.add(feed(this, relay, item -> {
            Publisher<? extends U> inner = fn.apply(item);
            // Counted before subscribing, so an inner that completes at once cannot bring the
            // count to zero early.
            active.incrementAndGet();
            cancels.add(inner.subscribe(subscriber(relay::publishNext, relay::publishError, done))::cancel);
         }, done));
         return () -> cancels.forEach(Runnable::run);
      });
   }

   @Override
   @SafeVarargs
   public final Stream<T> merge(Publisher<? extends T>... others) {
      List<Publisher<? extends T>> sources = new ArrayList<>(Arrays.asList(others));
      sources.add(0, this);
      return merge(sources);
   }

   @Override
   public <R> Promise<R> reduce(R seed, BiFunction<R, ? super T, R> accumulator) {
      // Example: seed 0 and a summing accumulator over 1, 2, 3 hold 1, 3, then 6, and completion
      // resolves with 6.
      AtomicReference<R> value = new AtomicReference<>(seed);
      PromiseImpl<R> result = new PromiseImpl<>();
      return fold(result, item -> value.set(accumulator.apply(value.get(), item)),
            () -> result.setResult(value.get()));
   }

   @SuppressWarnings("unchecked")
   @Override
   public <C extends Collection<T>> Promise<C> collect() {
      // The seed list is filled in place; the promise holds this ArrayList, cast unchecked to C.
      return (Promise<C>) reduce(new ArrayList<T>(), (list, item) -> {
         list.add(item);
         return list;
      });
   }

   @Override
   public Promise<T> next() {
      PromiseImpl<T> result = new PromiseImpl<>();
      // A stream that completes before any item rejects with StreamCompleteException.
      return fold(result, result::setResult, () -> result.setError(new StreamCompleteException()));
   }

   @Override
   public void consume(Consumer<? super T> consumer) {
      subscribe(subscriber(consumer, error -> LOGGER.debug("Consumed stream failed: ", error), () -> {
      }));
   }

   /** Subscribes onNext to this stream until result completes; a throw rejects result. */
   private <R> Promise<R> fold(PromiseImpl<R> result, Consumer<T> onNext, Runnable onComplete) {
      Subscription<T> subscription = subscribe(subscriber(item -> {
         try {
            onNext.accept(item);
         } catch (Exception e) {
            result.setError(e);
         }
      }, result::setError, onComplete));
      // Cancelled on success or failure alike, which ends delivery after next's first item or
      // after a failed step.
      result.whenComplete(outcome -> subscription.cancel());
      return result;
   }

   /** Feeds relay from source through onNext, whose throw fails relay; returns the cancel action. */
   private static <S, U> Runnable feed(Publisher<S> source, StreamImpl<U> relay, Consumer<S> onNext,
         Runnable onComplete) {
      return source.subscribe(subscriber(item -> {
         try {
            onNext.accept(item);
         } catch (Exception e) {
            relay.publishError(e);
         }
      }, relay::publishError, onComplete))::cancel;
   }

   private static <S, U> Runnable feed(Publisher<S> source, StreamImpl<U> relay, Consumer<S> onNext) {
      return feed(source, relay, onNext, relay::publishComplete);
   }

   /** Items of all sources; completes when all complete. */
   static <T> Stream<T> merge(List<? extends Publisher<? extends T>> sources) {
      return derived(relay -> {
         AtomicInteger active = new AtomicInteger(sources.size());
         // Empty input has no completion to wait for, so the relay completes at once.
         if (sources.isEmpty()) {
            relay.publishComplete();
         }
         List<Runnable> cancels = new ArrayList<>();
         for (Publisher<? extends T> source : sources) {
            // Any source's error fails the relay; since only the first end counts, later errors
            // and completions are dropped.
            cancels.add(source.subscribe(subscriber(relay::publishNext, relay::publishError, () -> {
               if (active.decrementAndGet() == 0) {
                  relay.publishComplete();
               }
            }))::cancel);
         }
         return () -> cancels.forEach(Runnable::run);
      });
   }

   /**
    * A stream that, for each subscriber, connects a new relay stream to its sources; connect
    * returns the action that disconnects them.
    */
   static <U> Stream<U> derived(Function<StreamImpl<U>, Runnable> connect) {
      // Operators called on this stream subscribe through the override, so they chain
      // per-subscriber relays; its own subscriber list stays empty.
      return new StreamImpl<U>() {
         @Override
         public Subscription<U> subscribe(Subscriber<? super U> subscriber) {
            // One relay per subscriber, so each subscriber starts its own subscriptions to the
            // sources.
            StreamImpl<U> relay = new StreamImpl<>();
            // Subscribed before connect because sources such as Streams.from publish inside
            // connect, and the non-caching relay drops items sent before its subscriber is
            // registered.
            Subscription<U> downstream = relay.subscribe(subscriber);
            Runnable upstream = connect.apply(relay);
            return subscription(this, subscriber, () -> {
               downstream.cancel();
               upstream.run();
            });
         }
      };
   }

   static <T> Subscriber<T> subscriber(Consumer<? super T> onNext, Consumer<Exception> onError, Runnable onComplete) {
      return new Subscriber<T>() {
         @Override
         public void onNext(T item) {
            onNext.accept(item);
         }

         @Override
         public void onError(Exception error) {
            onError.accept(error);
         }

         @Override
         public void onComplete() {
            onComplete.run();
         }
      };
   }

   static <T> Subscription<T> subscription(Publisher<T> publisher, Subscriber<? super T> subscriber, Runnable cancel) {
      return new Subscription<T>() {
         @Override
         public Publisher<T> getPublisher() {
            return publisher;
         }

         @Override
         public Subscriber<? super T> getSubscriber() {
            return subscriber;
         }

         @Override
         public void cancel() {
            cancel.run();
         }
      };
   }
}
