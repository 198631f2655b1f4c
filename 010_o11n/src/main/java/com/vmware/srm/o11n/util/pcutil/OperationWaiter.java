/*
 * Holds the outcome of one asynchronous operation: one thread calls setResult or setError, and
 * others block in get or getError until that happens. Only the first completion counts; later
 * calls return false and change nothing. A CountDownLatch of one does the blocking.
 */
package com.vmware.srm.o11n.util.pcutil;

import com.vmware.srm.o11n.exception.ExceptionsDecorator;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class OperationWaiter<T> {

    protected volatile T _result;
    protected volatile Exception _error;

    public static class OperationWaiterException extends RuntimeException {

        private static final long serialVersionUID = 6960647080618900088L;

        public OperationWaiterException(Exception cause) {
            super(cause);
        }
    }

    /**
     * Guards the single transition to complete; getComplete reads the latch instead, so it stays
     * false briefly between this flag and countDown.
     */
    protected final AtomicBoolean _complete = new AtomicBoolean(false);
    private final CountDownLatch _latch = new CountDownLatch(1);

    public T get() throws OperationWaiterException {
        waitToComplete();
        if (_error != null) {
            throw new OperationWaiterException(_error);
        }
        return _result;
    }

    public Exception getError() {
        waitToComplete();
        return _error;
    }

    public boolean getComplete() {
        return _latch.getCount() == 0;
    }

    public boolean setResult(T result) {
        // The value is stored before countDown, so any waiter released by the latch sees it; null
        // is an allowed result.
        if (!_complete.compareAndSet(false, true)) {
            return false;
        }

        _result = result;
        _latch.countDown();
        return true;
    }

    public boolean setError(Exception error) {
        // A null error is rejected because a null _error is how get tells success from failure.
        if (error == null) {
            throw new IllegalArgumentException("error");
        }
        if (!_complete.compareAndSet(false, true)) {
            return false;
        }
        _error = error;
        _latch.countDown();
        return true;
    }

    /**
     * Skips the await when already complete, so repeated get calls after completion never block.
     */
    private void waitToComplete() {
        if (_latch.getCount() == 0) {
            return;
        }

        try {
            _latch.await();
        } catch (InterruptedException ie) {
            // The interrupt flag is restored before the exception from ExceptionsDecorator is
            // thrown, so callers up the stack can still see the interruption.
            Thread.currentThread().interrupt();
            throw ExceptionsDecorator.getRuntimeException(ie);
        }
    }
}
