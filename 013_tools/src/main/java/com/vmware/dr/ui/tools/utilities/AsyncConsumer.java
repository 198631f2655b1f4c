package com.vmware.dr.ui.tools.utilities;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands each accepted item to the consumer on a background thread, one item at a time, in order.
 */
public class AsyncConsumer<T> implements Consumer<T> {

   private static final Logger LOGGER = LoggerFactory.getLogger(AsyncConsumer.class);

   private final Consumer<T> _consumer;
   private final ExecutorService _worker = Executors.newSingleThreadExecutor(r -> {
      Thread thread = new Thread(r, "async-consumer");
      thread.setDaemon(true);
      return thread;
   });

   public AsyncConsumer(Consumer<T> consumer) {
      _consumer = consumer;
   }

   @Override
   public void accept(T item) {
      _worker.execute(() -> {
         try {
            _consumer.accept(item);
         } catch (Throwable t) {
            handleError(t, item);
         }
      });
   }

   /** Called on the worker when the consumer fails for item. */
   protected void handleError(Throwable t, T item) {
      LOGGER.warn("Consuming '{}' failed: ", item, t);
   }
}
