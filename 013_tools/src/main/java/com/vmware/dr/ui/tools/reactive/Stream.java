package com.vmware.dr.ui.tools.reactive;

import java.util.Collection;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * An asynchronous sequence of items that ends with completion or a failure. Derived streams
 * (map, filter, flatMap, merge) subscribe to their sources anew for each subscriber; a function
 * that throws fails the stream. A stream delivers to a subscriber one item at a time.
 */
public interface Stream<T> extends Publisher<T> {

   /** The failure of next() on a stream that completes without items. */
   class StreamCompleteException extends Exception {
      private static final long serialVersionUID = 1L;

      public StreamCompleteException() {
         super("The stream completed without items.");
      }
   }

   <U> Stream<U> map(Function<? super T, ? extends U> fn);

   /** Items of the publishers that fn returns per item; completes when all of them complete. */
   <U> Stream<U> flatMap(Function<? super T, ? extends Publisher<? extends U>> fn);

   Stream<T> filter(Predicate<? super T> predicate);

   /** Items of this and the others; completes when all complete, fails when one fails. */
   Stream<T> merge(Publisher<? extends T>... others);

   /** Folds the items into seed; an empty stream gives the seed. */
   <R> Promise<R> reduce(R seed, BiFunction<R, ? super T, R> accumulator);

   /** All items, in order of arrival, in a list. */
   <C extends Collection<T>> Promise<C> collect();

   /** The first item; rejects with StreamCompleteException when there is none. */
   Promise<T> next();

   /** Calls consumer with each item. */
   void consume(Consumer<? super T> consumer);
}
