package com.vmware.dr.ui.tools.reactive;

import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * The result of an asynchronous operation. Every method returns a new promise; a function that
 * throws rejects the promise it feeds, and a failure skips the functions that need a value.
 * Callbacks run in the {@code ThreadContext} of the thread that registered them.
 */
public interface Promise<T> extends Publisher<T> {

   <U> Promise<U> thenApply(Function<? super T, ? extends U> fn);

   <U> Promise<U> thenCompose(Function<? super T, ? extends Promise<? extends U>> fn);

   /** Applies fn to the values of this and other; fails when either fails. */
   <U, R> Promise<R> thenCombine(Promise<? extends U> other, BiFunction<? super T, ? super U, ? extends R> fn);

   <U, R> Promise<R> thenCombineCompose(Promise<? extends U> other,
         BiFunction<? super T, ? super U, ? extends Promise<? extends R>> fn);

   /**
    * Calls consumer on success; the result has this promise's outcome. Its type may name a
    * subtype R of T (unchecked), so that a chain ending here fits a caller's narrower type.
    */
   <R extends T> Promise<R> onSuccess(Consumer<? super T> consumer);

   /** Calls consumer on failure; the result has this promise's outcome (typed as onSuccess). */
   <R extends T> Promise<R> onError(Consumer<? super Exception> consumer);

   /** Resolves with the outcome, success or failure; never rejects. */
   Promise<PromiseResult<T>> materialize();

   /** A stream of the one value, or of the failure. */
   Stream<T> toStream();
}
