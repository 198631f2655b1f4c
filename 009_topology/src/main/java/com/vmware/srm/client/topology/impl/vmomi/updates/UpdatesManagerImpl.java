package com.vmware.srm.client.topology.impl.vmomi.updates;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.Publisher;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.Subscriber;
import com.vmware.dr.ui.tools.reactive.Subscription;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.reactive.impl.StreamImpl;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.vmomi.availability.PcUpdatesService;
import com.vmware.srm.client.topology.client.vmomi.updates.FilterUpdatesHandler;
import com.vmware.srm.client.topology.client.vmomi.updates.PcUpdateResult;
import com.vmware.srm.client.topology.client.vmomi.updates.UpdatesManager;
import com.vmware.srm.client.topology.impl.utils.IndexUtils;
import com.vmware.srm.client.topology.impl.utils.Utils;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides means for listening to changes in vc via {@link PropertyCollector}.
 * You will get all changes for the set of {@link PropertyCollector.ObjectSpec}
 * for the
 * given {@link PropertyCollector.FilterSpec}.
 */
public class UpdatesManagerImpl implements UpdatesManager {

   private static final Logger LOGGER = LoggerFactory.getLogger(UpdatesManagerImpl.class);

   // upper bound for WaitOptions.maxWaitSeconds
   private final int MAX_WFU_SECS = 20;

   private final PropertyCollector.WaitOptions _waitOptions;
   private final AtomicBoolean _disposed;
   private final PcUpdatesService<?, ?> _service;

   private FilterManager _filterManager;
   private PropertyCollector _propertyCollector;
   private final Set<UpdatesStream> _filters;

   /**
    * Return the filterManager if its created and the associated shared property
    * collector is
    * created. Otherwise create a new one. This will allow to share the same pc
    * between different
    * streams.
    */
   private synchronized Promise<FilterManager> getFilterManager() {
      // Both fields are cleared together by dispose and by a MONF for the current PC. If either is
      // null, a new PC and manager are created.
      if (_filterManager != null && _propertyCollector != null) {
         return Promises.resolve(_filterManager);
      }
      return createFilterManager();
   }

   public UpdatesManagerImpl(PcUpdatesService<?, ?> service, int maxObjectUpdates, int maxWaitSeconds) {
      Validate.notNull(service, "service");
      Validate.isTrue(maxObjectUpdates > 0, "maxObjectUpdates must be > 0.");
      Validate.isTrue(maxWaitSeconds > 0, "maxWaitSeconds must be > 0.");

      _service = service;
      _waitOptions = new PropertyCollector.WaitOptions();
      _waitOptions.maxObjectUpdates = maxObjectUpdates;
      // Caps the wait. For example, maxWaitSeconds 60 gives 20, while 5 stays 5.
      _waitOptions.maxWaitSeconds = Math.min(maxWaitSeconds, MAX_WFU_SECS);
      _filters = new HashSet<>();
      _disposed = new AtomicBoolean();
   }

   /**
    * Creates a stream of updates for the objects in the filterSpec - you have to
    * subscribe to the
    * stream to receive the events.
    *
    * @return An infinite stream of pending changes from vc.
    */
   @Override
   public Stream<PcUpdateResult> createUpdatesStream(PropertyCollector.FilterSpec filterSpec, boolean partialUpdates) {
      // A disposed manager gives an empty stream instead of throwing.
      if (_disposed.get()) {
         LOGGER.warn("createUpdatesStream: Trying to use disposed UpdatesManager!");
         return Streams.empty();
      }

      Validate.notNull(filterSpec, "filterSpec can not be null!");
      Validate.notEmpty(filterSpec.objectSet, "objectSet can not be null or empty!");

      Map<String, List<PropertyCollector.ObjectSpec>> serverToObjSpecs = IndexUtils
            .indexBy(Arrays.asList(filterSpec.objectSet), value -> value.obj.getServerGuid());
      // All ObjectSpecs must share one server GUID, because the stream is registered on one
      // PropertyCollector of _service.
      Validate.isTrue(serverToObjSpecs.size() == 1, "FilterSpec contains moRefs from more than 1 server!");

      return new UpdatesStream(filterSpec, partialUpdates);
   }

   private synchronized void removeFilter(UpdatesStream updatesStream) {
      _filters.remove(updatesStream);
      if (_filterManager != null) {
         _filterManager.removeFilter(updatesStream);
      }
   }

   public synchronized void dispose() {
      LOGGER.info("Dispose called for UpdatesManager for server {}.", _service.getServerUrl());
      if (_disposed.compareAndSet(false, true)) {
         // Clearing filters will prevent recreation of new pc and filter
         _filters.clear();
         if (_filterManager != null) {
            _filterManager.dispose();
            _filterManager = null;
         }
         if (_propertyCollector != null) {
            // propertyCollector cannot process any calls after destroy has been invoked,
            // so there's no way to unregister filters from it.
            _propertyCollector.destroy(new FuturePromise<Void>());
            _propertyCollector = null;
         }
      }
   }

   /**
    * Creates new PropertyCollector and associated FilterManager.
    */
   private Promise<FilterManager> createFilterManager() {
      return Utils.getPropertyCollectorForService(_service).thenCompose(pcRef -> {
         FuturePromise<ManagedObjectReference> pcPromise = new FuturePromise<>();
         ((PropertyCollector) _service.createStub(pcRef)).createPropertyCollector(pcPromise);
         return pcPromise;
      }).thenApply(newPcMoRef -> {
         PropertyCollector newPc = (PropertyCollector) _service.createStub(newPcMoRef);
         LOGGER.info("Created PropertyCollector for server {}: {}.", _service.getServerUrl(), newPc);
         synchronized (this) {
            // This is checked after the PC was created, so a dispose during the remote calls makes
            // the promise fail and the new PC is destroyed instead of stored.
            if (_disposed.get()) {
               newPc.destroy(new FuturePromise<Void>());
               throw new IllegalStateException("UpdatesManager for server " + _service.getServerUrl() + " is disposed.");
            }
            // Several streams can reach createFilterManager before any PC is stored. Each one creates
            // its own PC, but only the first is kept; the others are destroyed and their callers get
            // the already stored _filterManager.
            // Another parallel call may already have set the Pc
            if (_propertyCollector == null) {
               _propertyCollector = newPc;
               if (_filterManager != null) {
                  LOGGER.warn("Illegal state - FilterManager (for PC {}) and PropertyCollector are not in sync!",
                        _filterManager.getPropertyCollector());
               }
               _filterManager = new FilterManager(newPc, _service, this::handleMONF, _waitOptions);
               LOGGER.info("Created FilterManager for PC {}.", newPc);
            } else {
               newPc.destroy(new FuturePromise<Void>());
            }
         }
         // Returns whichever manager was stored first, which may sit on a PC another caller
         // created.
         return _filterManager;
      }).onError(error -> LOGGER.error("Failed to create PropertyCollector for server {}: {}.", _service.getServerUrl(),
            error.getMessage()));
   }

   /**
    * MONF will be thrown when updates are requested on Pc that was destroyed. If
    * it is the current
    * Pc, the Pc and its FilterManager are reset and all filters are recreated on
    * a new Pc.
    */
   private void handleMONF(ManagedObjectNotFound monf) {
      LOGGER.info("MONF thrown for {}.", monf.getObj());
      synchronized (this) {
         // Check to see if the Pc is the one that was destroyed
         if (_propertyCollector != null && _propertyCollector._getRef().equals(monf.getObj())) {
            LOGGER.info("MONF thrown for the current PC. PC reset.");
            _propertyCollector = null;
            if (_filterManager != null) {
               _filterManager.dispose();
               _filterManager = null;
            }

            // Recreate filters - PC will be created.
            LOGGER.info("Recreating {} filters.", _filters.size());
            // Each stream calls createFilter again, which goes through getFilterManager. Both
            // fields were just nulled, so the first call creates a new PC, and the check in
            // createFilterManager keeps any later calls from replacing it.
            _filters.forEach(stream -> stream.createFilter());
         }
      }
   }

   /* ************************************** */
   /*************** UpdatesStream ************/
   /* ************************************** */

   class UpdatesStream extends StreamImpl<PcUpdateResult> implements FilterUpdatesHandler {

      /**
       * Lets the anonymous Subscription classes return the stream itself, since this there refers
       * to the Subscription.
       */
      final UpdatesStream _this = this;

      final PropertyCollector.FilterSpec _filterSpec;
      final boolean _partialUpdates;

      Subscriber<? super PcUpdateResult> _subscriber;

      private final AtomicBoolean _isSubscribed;
      /**
       * Volatile so that a cancel on one thread stops delivery seen on another.
       */
      private volatile boolean _markForDelete;

      private UpdatesStream(PropertyCollector.FilterSpec spec, boolean partialUpdates) {
         _filterSpec = spec;
         _partialUpdates = partialUpdates;
         _isSubscribed = new AtomicBoolean(false);
         _markForDelete = false;
      }

      @Override
      public Subscription<PcUpdateResult> subscribe(Subscriber<? super PcUpdateResult> subscriber) {
         // A stream takes one subscriber. A second subscribe gets an error and a Subscription
         // whose cancel does nothing, so the first subscription stays intact.
         if (!_isSubscribed.compareAndSet(false, true)) {
            LOGGER.error("Incorrect usage of UpdatesStream - the stream is already subscribed!");
            subscriber.onError(new RuntimeException("Incorrect usage of UpdatesStream - the stream is already subscribed!"));
            return new Subscription<PcUpdateResult>() {
               public Publisher<PcUpdateResult> getPublisher() {
                  return _this;
               }

               public Subscriber<? super PcUpdateResult> getSubscriber() {
                  return subscriber;
               }

               @Override
               public void cancel() {
               }
            };
         }

         _subscriber = subscriber;

         // Subscribe before registering the filter so the first updates already find a subscriber.
         Subscription<PcUpdateResult> subscription = super.subscribe(subscriber);
         createFilter();

         return new Subscription<PcUpdateResult>() {
            public Publisher<PcUpdateResult> getPublisher() {
               return _this;
            }

            public Subscriber<? super PcUpdateResult> getSubscriber() {
               return subscriber;
            }

            @Override
            public void cancel() {
               LOGGER.info("Cancel subscription for {}.", _this);
               if (_disposed.get()) {
                  // All subscriptions have already been removed
                  LOGGER.info("UpdatesManager is disposed. Ignoring cancel request.");
                  return;
               }
               subscription.cancel();

               // Ignore any updates still arriving for this stream
               _markForDelete = true;
               // This also removes the stream from _filters, so a later MONF does not recreate its
               // filter.
               removeFilter(_this);
            }
         };
      }

      @Override
      public PropertyCollector.FilterSpec getSpec() {
         return _filterSpec;
      }

      @Override
      public boolean isPartialUpdates() {
         return _partialUpdates;
      }

      @Override
      public void handleUpdate(PcUpdateResult updates) {
         if (_markForDelete) {
            LOGGER.info("Stream {} is marked for deletion. Ignoring updates.", _this);
            return;
         }
         publishNext(updates);
      }

      @Override
      public void handleError(Exception error) {
         LOGGER.trace("handleError called for {}: {}.", this, error.getMessage());
         if (_markForDelete) {
            LOGGER.info("Stream {} is marked for deletion. Ignoring error.", _this);
            return;
         }

         if (error instanceof ManagedObjectNotFound) {
            // A MONF does not reach the subscriber. It starts a PC rebuild and the stream stays
            // open.
            handleMONF((ManagedObjectNotFound) error);
         } else {
            publishError(error);
         }
      }

      /**
       * Gets FilterManager and adds {@link #_this} to the list of filters if the
       * FilterManager is
       * current (i.e. it's for the current PC). Retries if the FilterManager has
       * changed; other errors
       * are passed to the subscriber.
       */
      private void createFilter() {
         getFilterManager().onSuccess(filterManager -> {
            LOGGER.info("CreateFilter on {}.", filterManager.getPropertyCollector());

            synchronized (UpdatesManagerImpl.this) {
               // Add the stream to the list to appropriately handle recreation after MONF
               _filters.add(this);
            }

            // The FilterManager may have been changed by the async operation called before
            // waiting.
            if (filterManager != UpdatesManagerImpl.this._filterManager) {
               LOGGER.info("FilterManager has changed. Getting the new one!");
               // The new call goes through getFilterManager again, so it either reuses the current
               // manager or creates a PC. The stream is already in _filters, so adding it again
               // changes nothing.
               createFilter();
            } else {
               // Register the filter set
               filterManager.addFilter(this);
            }
         }).onError(error -> {
            LOGGER.error("CreateFilter failed for {}: {}.", this, error.getMessage());
            // Failures while getting the manager, including the disposed check, go to this
            // stream's subscriber.
            _subscriber.onError(error);
         });
      }

      @Override
      public boolean isMarkForDelete() {
         return _markForDelete;
      }
   }
}
