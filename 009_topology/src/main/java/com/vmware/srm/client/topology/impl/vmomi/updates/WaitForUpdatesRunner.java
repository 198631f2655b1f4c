package com.vmware.srm.client.topology.impl.vmomi.updates;

import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.impl.common.Utils;
import com.vmware.vim.binding.vmodl.fault.RequestCanceled;
import com.vmware.vim.binding.vmodl.query.InvalidCollectorVersion;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.vmomi.client.exception.ConnectionException;

import java.net.SocketTimeoutException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Repeatedly runs WaitForUpdatesEx on a {@link PropertyCollector} and passes
 * the received filter
 * updates and unrecoverable errors to the given handlers.
 */
public class WaitForUpdatesRunner {

   private static final Logger LOGGER = LoggerFactory.getLogger(WaitForUpdatesRunner.class);

   // Delay between consecutive WaitForUpdates calls
   private static final long WFU_DELAY = 1000L;

   private final PropertyCollector _propertyCollector;
   private final ScheduledExecutorService _scheduledExecutorService = Utils.getScheduledExecutor();

   private volatile ScheduledFuture<?> _waitForUpdatesSchedule;
   private volatile CountDownLatch _countDownLatch;

   AtomicBoolean _started;
   AtomicBoolean _starting;

   private final AtomicReference<String> _lastVersion;
   private final PropertyCollector.WaitOptions _waitOptions;

   private final Consumer<PropertyCollector.FilterUpdate[]> _updatesHandler;
   private final Consumer<Exception> _errorHandler;

   WaitForUpdatesRunner(PropertyCollector propertyCollector, PropertyCollector.WaitOptions waitOptions,
         Consumer<PropertyCollector.FilterUpdate[]> updatesHandler, Consumer<Exception> errorHandler) {
      Validate.notNull(propertyCollector, "propertyCollector can not be null.");
      Validate.notNull(waitOptions, "waitOptions can not be null.");
      Validate.notNull(updatesHandler, "updatesHandler can not be null.");
      Validate.notNull(errorHandler, "errorHandler can not be null.");

      _propertyCollector = propertyCollector;

      _started = new AtomicBoolean();
      _starting = new AtomicBoolean();
      // Starts as ''. It is replaced by each reply's version and reset to '' after
      // InvalidCollectorVersion.
      _lastVersion = new AtomicReference<>("");
      _waitOptions = waitOptions;
      _updatesHandler = updatesHandler;
      _errorHandler = errorHandler;
   }

   void start() {
      // A concurrent start returns at once without waiting. Calling start on a started runner does
      // nothing.
      if (!_starting.compareAndSet(false, true)) {
         LOGGER.warn("Start already in process. Ignoring start request.");
         return;
      }

      // _starting ensures that only one thread runs the start sequence at a time.
      if (!_started.get()) {
         LOGGER.info("Start WaitForUpdates for PC {}.", _propertyCollector);
         // Blocks until the WFU issued before the last stop has returned, so a restart does not
         // leave two WFU requests open on this PC.
         waitForCountDownLatch();
         _started.set(true);
         runWaitForUpdates(0);
      }
      _starting.set(false);
   }

   void stop() {
      if (_started.compareAndSet(true, false)) {
         LOGGER.info("Cancelling WaitForUpdates for PC {}.", _propertyCollector);
         // The reply to the open call then reaches handleUpdates or handleError. Both see _started
         // false and only release the latch.
         _propertyCollector.cancelWaitForUpdates(new FuturePromise<>());
         if (_waitForUpdatesSchedule != null) {
            LOGGER.info("Cancelling WaitForUpdates schedule.");
            // false leaves a task that is already running uninterrupted. That task checks _started
            // itself.
            _waitForUpdatesSchedule.cancel(false);
            _waitForUpdatesSchedule = null;
         }
      }
   }

   /**
    * Schedule WaitForUpdates to run after {@code delay} milliseconds unless
    * cancelled.
    */
   void runWaitForUpdates(long delay) {
      if (!_started.get()) {
         LOGGER.info("WaitForUpdatesRunner is not started. Ignoring request to execute WFU.");
         return;
      }

      LOGGER.info("Scheduling next WFU to run after {} milliseconds.", delay);
      ScheduledFuture<?> schedule = _scheduledExecutorService.schedule(() -> {
         // Because the WFU request may have been cancelled after the WFU task was
         // scheduled.
         if (!_started.get()) {
            LOGGER.info("WaitForUpdatesRunner was stopped. Schedule will not run WFU.");
            return;
         }

         LOGGER.info("Start execution of WFU schedule.");
         if (_countDownLatch != null && _countDownLatch.getCount() > 0) {
            LOGGER.error("CountDownLatch must be 0 but is {}!", _countDownLatch.getCount());
         }
         // Lets start() wait for an in-progress WFU request to complete.
         _countDownLatch = new CountDownLatch(1);
         FuturePromise<PropertyCollector.UpdateSet> updatesFuture = new FuturePromise<>();
         updatesFuture.onSuccess(this::handleUpdates).onError(this::handleError);
         _propertyCollector.waitForUpdatesEx(_lastVersion.get(), _waitOptions, updatesFuture);
      }, delay, TimeUnit.MILLISECONDS);
      _waitForUpdatesSchedule = schedule;

      // stop might have set the _started to false but the new wfu was not
      // cancelled because
      // it's just being scheduled
      if (!_started.get()) {
         LOGGER.info("WaitForUpdatesRunner was stopped. Cancelling WFU schedule.");
         schedule.cancel(false);
         _waitForUpdatesSchedule = null;
      }
   }

   private void handleUpdates(PropertyCollector.UpdateSet updates) {
      if (!_started.get()) {
         // Discard updates that arrive after the runner was stopped.
         LOGGER.info("WaitForUpdatesRunner is stopped. Ignoring updates.");
         // The latch is still released so that a waiting start can go on.
         _countDownLatch.countDown();
         return;
      }

      _countDownLatch.countDown();
      if (updates != null) {
         _lastVersion.set(updates.version);
         LOGGER.info("Received {} filter updates. New version is {}.", updates.filterSet != null
               ? updates.filterSet.length
               : 0, updates.version);
         if (ArrayUtils.isNotEmpty(updates.filterSet)) {
            try {
               // A handler failure is only logged. The version is already advanced, so these
               // updates are not fetched again.
               _updatesHandler.accept(updates.filterSet);
            } catch (Exception ex) {
               LOGGER.warn("{} failed to process updates: {}.", _updatesHandler, ex);
            }
         }
         // Nothing extra is requested here. The next scheduled WFU goes on from the stored
         // version.
         if (updates.truncated != null) {
            LOGGER.info("Updates were truncated. Get next chunk.");
         }
      } else {
         LOGGER.info("No updates were returned for version {}", _lastVersion.get());
      }
      // After a reply, the next call waits WFU_DELAY (1000 ms). Retries after a timeout or a
      // version reset run at once.
      runWaitForUpdates(WFU_DELAY);
   }

   private void handleError(Exception error) {
      LOGGER.warn("Ex while executing WFU: {}", error.getMessage());
      if (!_started.get()) {
         // running WaitForUpdates was stopped - don't retry
         // Decrease count because the call was canceled
         LOGGER.info("WaitForUpdatesRunner is stopped. Ignoring error.");
         _countDownLatch.countDown();
         return;
      }
      _countDownLatch.countDown();
      // RequestCanceled means the WaitForUpdates call was cancelled - ignore it
      if (!(error instanceof RequestCanceled)) {
         // A RequestCanceled while started schedules nothing, so the loop stays idle until start
         // runs again.
         if (isSocketTimeout(error)) {
            // client will get SocketTimeoutException or ConnectionException (in case the
            // Socket
            // timeout is caught at some place on the way) - just run WaitForUpdates again.
            runWaitForUpdates(0);
         } else if (error instanceof InvalidCollectorVersion) {
            // reset the version and start over
            LOGGER.warn("InvalidCollectorVersion for version {}. Resetting to ''.", _lastVersion.get());
            _lastVersion.set("");
            runWaitForUpdates(0);
         } else {
            // all exceptions that happen during WaitForUpdates which cannot be handled are
            // forwarded
            // to the clients and are terminal
            _errorHandler.accept(error);

            // Stop the runner after an unrecoverable error
            _started.set(false);
         }
      }
   }

   private boolean isSocketTimeout(Exception error) {
      // Matches a timeout thrown directly or wrapped one level inside a ConnectionException.
      return (error instanceof SocketTimeoutException
            || (error instanceof ConnectionException
                  && error.getCause() instanceof SocketTimeoutException));
   }

   /**
    * Wait till current WFU operation completes.
    */
   private void waitForCountDownLatch() {
      if (_countDownLatch != null) {
         try {
            LOGGER.info("CountDownLatch count is {}.", _countDownLatch.getCount());
            // On interrupt, start goes on without waiting further.
            _countDownLatch.await();
            LOGGER.trace("CountDownLatch released.");
         } catch (InterruptedException ie) {
            LOGGER.warn("Thread was interrupted while waiting for countDownLatch: ", ie);
         }
      }
   }
}
