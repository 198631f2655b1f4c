/*
 * Each chaining method is built on derive, which makes a new PromiseImpl and registers a
 * whenComplete listener that completes it from this promise's outcome. onValue sends failures
 * straight to the derived promise and hands values to a handler. tap runs a side action, then
 * re-completes with the same outcome. follow lets another promise complete this one. _outcome and
 * _listeners are guarded by _lock: complete sets the outcome once and takes the list, and later
 * registrations call back directly.
 */
package com.vmware.dr.ui.tools.reactive.impl;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.PromiseResult;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.Subscriber;
import com.vmware.dr.ui.tools.reactive.Subscription;
import com.vmware.dr.ui.tools.utilities.ThreadContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A promise that its owner completes with setResult or setError; the first completion wins.
 * Callbacks registered before completion run on the completing thread, later ones at once, each
 * in the ThreadContext of the thread that registered it.
 */
public class PromiseImpl<T> implements Promise<T> {

   private static final Logger LOGGER = LoggerFactory.getLogger(PromiseImpl.class);

   private final Object _lock = new Object();
   private PromiseResult<T> _outcome;
   /**
    * Pending callbacks; complete sets this to null, and it is read or changed only while _lock is
    * held.
    */
   private List<Consumer<PromiseResult<T>>> _listeners = new ArrayList<>();

   public boolean setResult(T result) {
      return complete(PromiseResult.fromResult(result));
   }

   public boolean setError(Exception error) {
      return complete(PromiseResult.fromException(error));
   }

   private boolean complete(PromiseResult<T> outcome) {
      List<Consumer<PromiseResult<T>>> listeners;
      synchronized (_lock) {
         if (_outcome != null) {
            // Returning false tells the caller that its outcome was dropped.
            return false;
         }
         _outcome = outcome;
         listeners = _listeners;
         _listeners = null;
      }
      // Listeners run after the lock is released, so a slow callback does not block other threads
      // calling whenComplete or complete meanwhile.
      listeners.forEach(listener -> call(listener, outcome));
      return true;
   }

   /** Calls listener once with the outcome, in the caller's thread context. */
   void whenComplete(Consumer<PromiseResult<T>> listener) {
      ThreadContext context = ThreadContext.get();
      synchronized (_lock) {
         if (_outcome == null) {
            _listeners.add(outcome -> context.execute(() -> listener.accept(outcome)));
            return;
         }
      }
      // Already complete, so the listener runs at once on the registering thread. _outcome never
      // changes once set, so reading it outside the lock gives the value seen inside.
      call(listener, _outcome);
   }

   private static <T> void call(Consumer<PromiseResult<T>> listener, PromiseResult<T> outcome) {
      try {
         listener.accept(outcome);
      } catch (RuntimeException e) {
         // A throwing callback is logged and swallowed, so the remaining listeners still run.
         LOGGER.warn("Promise callback failed: ", e);
      }
   }

   /** A promise that handler completes from this one's outcome; a throw rejects it. */
   private <U> PromiseImpl<U> derive(BiConsumer<PromiseResult<T>, PromiseImpl<U>> handler) {
      PromiseImpl<U> derived = new PromiseImpl<>();
      whenComplete(outcome -> {
         try {
            handler.accept(outcome, derived);
         } catch (Exception e) {
            // If the handler completed derived before throwing, this setError returns false and
            // the first outcome stays.
            derived.setError(e);
         }
      });
      return derived;
   }

   private <U> PromiseImpl<U> onValue(BiConsumer<T, PromiseImpl<U>> handler) {
      return derive((outcome, derived) -> {
         if (outcome.isSuccessful()) {
            handler.accept(outcome.getResult(), derived);
         } else {
            derived.setError(outcome.getError());
         }
      });
   }

   private void follow(Promise<? extends T> source) {
      // If source fails with E, onSuccess passes E through unchanged and onError then calls
      // setError(E); on success, only setResult fires.
      source.onSuccess(this::setResult).onError(this::setError);
   }

   @Override
   public <U> Promise<U> thenApply(Function<? super T, ? extends U> fn) {
      return onValue((value, derived) -> derived.setResult(fn.apply(value)));
   }

   @Override
   public <U> Promise<U> thenCompose(Function<? super T, ? extends Promise<? extends U>> fn) {
      return onValue((value, derived) -> derived.follow(fn.apply(value)));
   }

   @Override
   public <U, R> Promise<R> thenCombine(Promise<? extends U> other,
         BiFunction<? super T, ? super U, ? extends R> fn) {
      // This promise is awaited first: if it fails, other's outcome is never looked at; if it
      // gives 2 and other gives 3, the result is fn(2, 3).
      return thenCompose(value -> other.thenApply(otherValue -> fn.apply(value, otherValue)));
   }

   @Override
   public <U, R> Promise<R> thenCombineCompose(Promise<? extends U> other,
         BiFunction<? super T, ? super U, ? extends Promise<? extends R>> fn) {
      return thenCompose(value -> other.thenCompose(otherValue -> fn.apply(value, otherValue)));
   }

   @Override
   public <R extends T> Promise<R> onSuccess(Consumer<? super T> consumer) {
      return tap(outcome -> {
         if (outcome.isSuccessful()) {
            consumer.accept(outcome.getResult());
         }
      });
   }

   @Override
   public <R extends T> Promise<R> onError(Consumer<? super Exception> consumer) {
      return tap(outcome -> {
         if (!outcome.isSuccessful()) {
            consumer.accept(outcome.getError());
         }
      });
   }

   @SuppressWarnings("unchecked")
   private <R extends T> Promise<R> tap(Consumer<PromiseResult<T>> action) {
      return (Promise<R>) derive((PromiseResult<T> outcome, PromiseImpl<T> derived) -> {
         action.accept(outcome);
         // The derived promise gets the same outcome; the cast to Promise<R> changes only the
         // static type.
         derived.complete(outcome);
      });
   }

   @Override
   public Promise<PromiseResult<T>> materialize() {
      // Even a failure becomes setResult on the derived promise, with the exception carried inside
      // the PromiseResult.
      return derive((outcome, derived) -> derived.setResult(outcome));
   }

   @Override
   public Stream<T> toStream() {
      return StreamImpl.merge(Collections.singletonList(this));
   }

   @Override
   public Subscription<T> subscribe(Subscriber<? super T> subscriber) {
      // Cancelling only sets this flag: the listener stays registered but does nothing when the
      // outcome arrives, and cancelling after delivery has no effect.
      AtomicBoolean cancelled = new AtomicBoolean(false);
      whenComplete(outcome -> {
         if (cancelled.get()) {
            return;
         }
         if (outcome.isSuccessful()) {
            subscriber.onNext(outcome.getResult());
            // Success delivers one onNext and then onComplete; a failure delivers onError alone.
            subscriber.onComplete();
         } else {
            subscriber.onError(outcome.getError());
         }
      });
      return StreamImpl.subscription(this, subscriber, () -> cancelled.set(true));
   }
}
