/*
 * Keeps one product future per client in a concurrent map and renews each product before it
 * expires, using a shared scheduled executor. getProduct claims a client's slot with putIfAbsent
 * and runs a creator. Each success schedules a RenewTask, which swaps in a new future with
 * replace(prev, new) and calls refreshProduct, so only a task whose future is still current goes
 * ahead. refreshNow does the same swap on demand. A failed creation or refresh removes the entry
 * only while it is still that future. RenewTask holds its future weakly, and once that future is
 * garbage-collected, a daemon thread cancels the pending scheduled task.
 */
package com.vmware.srm.client.topology.impl.utils;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates a product and refreshes it periodically before the product expires.
 */
public abstract class RefreshManager<Client, Product> {

    /**
     * One cleanup thread and one reference queue serve every manager instance. The thread starts
     * when the class initializes.
     */
    private static final ScheduledTaskGCThread GC = new ScheduledTaskGCThread();
    private static final ReferenceQueue<Object> CLIENT_REF_QUEUE = new ReferenceQueue<>();

    private static final Logger LOGGER = LoggerFactory.getLogger(RefreshManager.class);
    /**
     * A single scheduler, shared by all instances, runs every RenewTask.
     */
    private static final ScheduledExecutorService EXEC =
            com.vmware.srm.client.topology.impl.common.Utils.getScheduledExecutor();

    /**
     * Maps each client, matched by equals and hashCode, to its latest request, which may be
     * pending, succeeded or failed.
     */
    private final ConcurrentMap<Client, CompletableFuture<Product>> _productFutureByClient =
            new ConcurrentHashMap<>();

    /**
     * Number of seconds before a product's expiry at which renewal is scheduled.
     */
    protected final long minTimeBeforeRenew;

    static {
        GC.start();
    }

    protected RefreshManager(long minTimeBeforeRenew) {
        this.minTimeBeforeRenew = minTimeBeforeRenew;
    }

    protected abstract void onRequestExists(CompletableFuture<Product> result);

    protected abstract void refreshProduct(
            Client client,
            Product currentProduct,
            CompletableFuture<Product> newProductFuture);

    protected abstract Date getExpirationTime(Product product);

    /**
     * Get current product for the provided client. If no product exists, a new is created.
     * If an error occurs when creating a new product, the error is reported
     * to the returned future and the client is removed from the managed clients.
     *
     * @param client      client to create the product for.
     * @param consumer    consumer used to create a new product.
     *                    The consumer must complete the give future either successfully or exceptionally.
     * @return a future to get the product. If an error occurs, the future fails
     * with the error and the client is removed from the managed clients.
     */
    protected CompletableFuture<Product> getProduct(
            Client client,
            BiConsumer<Client, CompletableFuture<Product>> consumer) {
        CompletableFuture<Product> productFuture = new CompletableFuture<>();
        // Only the first caller for a client runs the consumer. Later callers get whatever
        // onRequestExists does with their own future, and the map is left unchanged.
        if (_productFutureByClient.putIfAbsent(client, productFuture) != null) {
            onRequestExists(productFuture);
            return productFuture;
        }

        // A consumer that throws synchronously is handled like an exceptional completion, so the
        // cleanup below removes the entry.
        try {
            consumer.accept(client, productFuture);
        } catch (Throwable t) {
            productFuture.completeExceptionally(t);
        }

        // Returns the dependent future from whenComplete, so callers see completion only after the
        // map cleanup or the renewal scheduling has run.
        return productFuture.whenComplete((product, fault) -> {
            if (fault != null) {
                LOGGER.warn("Failed to create product for client {}", client, fault);
                // The two-argument remove only takes out this exact future and leaves any newer
                // entry for the client alone.
                _productFutureByClient.remove(client, productFuture);
                return;
            }
            scheduleRenewTaskFor(client, productFuture, product);
        });
    }

    protected CompletableFuture<Product> getCurrentRequestFor(Client client) {
        return _productFutureByClient.get(client);
    }

    /**
     * Returns the current future without refreshing when the entry is missing or still pending,
     * and returns null when it failed. Otherwise it returns the new refresh future that now
     * occupies the entry.
     */
    protected CompletableFuture<Product> refreshNow(Client client) {
        CompletableFuture<Product> newProductFuture = new CompletableFuture<>();
        while (true) {
            CompletableFuture<Product> currentFuture = _productFutureByClient.get(client);
            if (currentFuture == null || !currentFuture.isDone()) {
                return currentFuture;
            }

            if (currentFuture.isCompletedExceptionally()) {
                return null;
            }

            // If another thread changed the entry since the read, the loop starts over with the
            // new value.
            if (!_productFutureByClient.replace(client, currentFuture, newProductFuture)) {
                continue;
            }

            try {
                // get does not block here because currentFuture is known to be done and not
                // exceptional.
                refreshProduct(client, currentFuture.get(), newProductFuture);
            } catch (Throwable t) {
                newProductFuture.completeExceptionally(t);
            }

            break;
        }

        // Same cleanup and rescheduling as getProduct. Any RenewTask still scheduled for the
        // replaced future will now fail its replace and stop.
        newProductFuture.whenComplete((product, fault) -> {
            if (fault != null) {
                LOGGER.warn("Executing 'refresh product' for client {} failed.", client, fault);
                _productFutureByClient.remove(client, newProductFuture);
                return;
            }
            scheduleRenewTaskFor(client, newProductFuture, product);
        });
        return newProductFuture;
    }

    /**
     * Cancelling completes the removed future exceptionally, so a creator or refresh that finishes
     * later cannot complete it. Its cleanup callback then finds no matching entry to remove.
     */
    protected void releaseClient(Client client) {
        CompletableFuture<Product> productFuture = _productFutureByClient.remove(client);
        if (productFuture != null) {
            productFuture.cancel(false);
        }
    }

    private void scheduleRenewTaskFor(
            Client client, CompletableFuture<Product> productFuture, Product currentProduct) {

        // Example: with the expiry 600 s away and minTimeBeforeRenew 120, renewal runs in 480 s.
        // If the expiry is within 120 s or already past, the delay is 0 and renewal runs at once.
        // toSeconds truncates.
        Date exp = getExpirationTime(currentProduct);
        long lifetimeMillis = exp.getTime() - System.currentTimeMillis();
        long lifetimeSecs = TimeUnit.MILLISECONDS.toSeconds(lifetimeMillis);
        long interval = Math.max(0, lifetimeSecs - minTimeBeforeRenew);

        RenewTask renewTask = new RenewTask(client, productFuture, currentProduct);
        // The handle is stored in the task's Ref so the cleanup thread can cancel the schedule
        // once the future is collected.
        renewTask.setScheduledTask(EXEC.schedule(renewTask, interval, TimeUnit.SECONDS));
    }

    /**
     * Weak reference to a product future, put on CLIENT_REF_QUEUE after collection. It carries the
     * scheduled task handle, which is volatile because the scheduling thread writes it and the
     * cleanup thread reads it.
     */
    private static final class Ref extends WeakReference<CompletableFuture> {
        volatile Future<?> scheduledTask;

        Ref(CompletableFuture future) {
            super(future, CLIENT_REF_QUEUE);
        }
    }

    private static final class ScheduledTaskGCThread extends Thread {
        ScheduledTaskGCThread() {
            super("scheduled-task-gc-thread");
            setDaemon(true);
        }

        @Override
        public void run() {
            while (true) {
                try {
                    // Blocks until a collected reference is queued. The cast holds because only
                    // Ref instances are created with this queue.
                    Ref ref = (Ref) CLIENT_REF_QUEUE.remove();
                    Future<?> scheduledTask = ref.scheduledTask;
                    ref.scheduledTask = null;
                    if (scheduledTask != null) {
                        scheduledTask.cancel(false);
                    }
                } catch (InterruptedException e) {
                    LOGGER.warn("task-handle-gc-thread interrupted.");
                    // Restores the interrupt flag and stops the loop, so no further scheduled
                    // tasks are cancelled after this.
                    interrupt();
                    break;
                }
            }
        }
    }

    private class RenewTask implements Runnable {

        private final Client _client;
        /**
         * Weak so that a pending renewal does not keep an outdated product future reachable; the
         * product itself is held strongly.
         */
        private final Ref _prevProductFutureRef;
        private final Product _prevProduct;

        RenewTask(
                Client client,
                CompletableFuture<Product> prevProductFuture,
                Product prevProduct) {
            _client = client;
            _prevProductFutureRef = new Ref(prevProductFuture);
            _prevProduct = prevProduct;
        }

        @Override
        public void run() {
            // Null once the previous future has been collected, and then there is nothing to
            // renew.
            CompletableFuture<Product> prevProductFuture =
                    (CompletableFuture<Product>) _prevProductFutureRef.get();
            if (prevProductFuture == null) {
                return;
            }
            CompletableFuture<Product> newProductFuture = new CompletableFuture<>();
            // Goes ahead only if the entry is still the future this task was scheduled for. A
            // release, an on-demand refresh or a failure cleanup will have replaced or removed it.
            if (!_productFutureByClient.replace(_client, prevProductFuture, newProductFuture)) {
                LOGGER.debug("Unable to start 'refresh product' for client {}", _client);
                return;
            }

            try {
                // Refreshes from the product captured when this task was scheduled.
                refreshProduct(_client, _prevProduct, newProductFuture);
            } catch (Throwable t) {
                newProductFuture.completeExceptionally(t);
            }

            // Each success schedules the next RenewTask, so renewal keeps going until a failure, a
            // release or a replacement breaks the chain.
            newProductFuture.whenComplete((product, fault) -> {
                if (fault != null) {
                    LOGGER.warn("Executing 'refresh product' for client {} failed.", _client, fault);
                    _productFutureByClient.remove(_client, newProductFuture);
                    return;
                }
                scheduleRenewTaskFor(_client, newProductFuture, product);
            });
        }

        void setScheduledTask(Future<?> task) {
            _prevProductFutureRef.scheduledTask = task;
        }
    }
}
