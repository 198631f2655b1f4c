package com.vmware.dr.ui.tools.reactive.impl;

import com.vmware.dr.ui.tools.reactive.Publisher;
import com.vmware.dr.ui.tools.reactive.Stream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Factories of streams. Each subscriber of the returned streams gets all their items.
 */
public final class Streams {

   private Streams() {
   }

   public static <T> Stream<T> empty() {
      return from(Collections.emptyList());
   }

   @SafeVarargs
   public static <T> Stream<T> just(T... items) {
      return from(Arrays.asList(items));
   }

   /** The items, as they are now, then completion. */
   public static <T> Stream<T> from(Collection<? extends T> items) {
      List<T> copy = new ArrayList<>(items);
      return StreamImpl.derived(relay -> {
         copy.forEach(relay::publishNext);
         relay.publishComplete();
         return () -> {
         };
      });
   }

   /** The items of all sources; completes when all complete, fails when one fails. */
   @SafeVarargs
   public static <T> Stream<T> from(Publisher<? extends T>... sources) {
      return StreamImpl.merge(Arrays.asList(sources));
   }
}
