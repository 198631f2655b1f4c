/*
 * Converts between CompletableFuture and Promise in both directions. toPromise reduces a failure
 * to the innermost cause of its chain, wraps it with the reactive library's Exceptions.wrap, and
 * sets it as the promise error. toFuture forwards success and error to a new future.
 */
package com.vmware.srm.client.topology.impl.utils;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.PromiseImpl;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * Promise / CompletableFuture utils.
 */
public class PromiseUtils {

    public static <T> Promise<T> toPromise(CompletableFuture<T> future) {
        PromiseImpl<T> promise = new PromiseImpl<>();
        // Runs at once if the future is already complete. Example: a CompletionException wrapping
        // an IOException gives the promise an error built from the IOException.
        future.whenComplete((result, fault) -> {
            if (fault != null) {
                fault = getCause(fault);
                promise.setError(com.vmware.dr.ui.tools.reactive.impl.utils.Exceptions.wrap(fault));
                return;
            }

            promise.setResult(result);
        });
        return promise;
    }

    public static <T> CompletableFuture<T> toFuture(Promise<T> promise) {
        CompletableFuture<T> future = new CompletableFuture<>();
        promise.onSuccess(future::complete).onError(future::completeExceptionally);
        return future;
    }

    /**
     * Follows getCause to the deepest throwable. The identity-based set stops the walk on a cycle
     * and returns the last throwable not seen before.
     */
    private static Throwable getCause(Throwable throwable) {
        Throwable result = throwable;
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        while (throwable != null && seen.add(throwable)) {
            result = throwable;
            throwable = throwable.getCause();
        }
        return result;
    }
}
