package com.vmware.srm.client.topology.impl.vmomi.updates;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.vmomi.Service;
import com.vmware.srm.client.topology.client.vmomi.availability.PcUpdatesService;
import com.vmware.srm.client.topology.client.vmomi.updates.FilterUpdatesHandler;
import com.vmware.srm.client.topology.impl.utils.IndexUtils;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.Filter;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterUpdate;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.WaitOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper class for {@link PropertyCollector}
 *
 */
public class FilterManager {

   private static final Logger LOGGER =
         LoggerFactory.getLogger(FilterManager.class);
   /**
    * Context inside which the PropertyCollector is running. This provides access
    * to functionality such as createStub() and getServerUrl().
    */
   private final Service<?, ?> _service;
   /**
    * The underlying property collector which is wrapped by this class.
    */
   private final PropertyCollector _propertyCollector;
   /**
    * Runner responsible for running WaitForUpdates
    */
   private final WaitForUpdatesRunner _waitForUpdatesRunner;
   /**
    * Handler invoked if the given property collector has become invalid.
    * Therefore has to be removed and recreated.
    */
   private final Consumer<ManagedObjectNotFound> _monfErrorHandler;

   private final AtomicBoolean _disposed;
   /**
    * Map linking a filter MoRef to its result stream.
    */
   private final Map<ManagedObjectReference, FilterUpdatesHandler> _filterMoRefToStream;
   /**
    * Reverse map providing a filter MoRef given a result stream.
    */
   private final Map<FilterUpdatesHandler, ManagedObjectReference> _streamToFilterMoRef;
   /**
    * Map of pending filter creation result streams and their requests.
    */
   private final Map<Promise<ManagedObjectReference>, FilterUpdatesHandler> _pendingFilterCreationMap;
   /**
    * Map of updates where a filter with the given moRef was not found. It usually
    * will appear only after filter creation when the filter is received before the
    * response to its creation.
    */
   private final Map<ManagedObjectReference, List<FilterUpdate>> _pendingUpdates;

   FilterManager(PropertyCollector pc, PcUpdatesService<?, ?> service,
                 Consumer<ManagedObjectNotFound> monfErrorHandler, WaitOptions waitOptions) {
      Validate.notNull(pc, "propertyCollector can not be null.");
      Validate.notNull(service, "service can not be null.");
      Validate.notNull(monfErrorHandler, "monfErrorHandler can not be null.");
      Validate.notNull(waitOptions, "waitOptions can not be null.");

      _propertyCollector = pc;
      _service = service;
      _monfErrorHandler = monfErrorHandler;

      // Initialize the runner that waits for updates
      _waitForUpdatesRunner = new WaitForUpdatesRunner( //
            pc, //
            waitOptions, //
            this::processUpdates, //
            this::processError);

      _disposed = new AtomicBoolean(false);
      _filterMoRefToStream = new HashMap<>();
      _streamToFilterMoRef = new HashMap<>();
      _pendingFilterCreationMap = new HashMap<>();
      _pendingUpdates = new HashMap<>();
   }

   ManagedObjectReference getPropertyCollector() {
      return _propertyCollector._getRef();
   }

   void addFilter(final FilterUpdatesHandler updatesHandler) {
      if (_disposed.get()) {
         LOGGER.warn("FilterManager is disposed! Ignoring request to add filter.");
         return;
      }
      final FuturePromise<ManagedObjectReference> filterPromise = new FuturePromise<>();
      // Add filter to pending creation map
      synchronized (this) {
         _pendingFilterCreationMap.put(filterPromise, updatesHandler);
      }
      // Create new filter
      _propertyCollector.createFilter( //
            updatesHandler.getSpec(), //
            updatesHandler.isPartialUpdates(), //
            filterPromise);
      //
      // Process filter creation
      //
      filterPromise
            .onSuccess((filterMoRef) -> {
               this.onFilterCreated(filterPromise, filterMoRef, updatesHandler);
            })
            .onError((error) -> {
               this.onFilterCreationError(error, filterPromise, updatesHandler);
            });
   }

   void removeFilter(FilterUpdatesHandler updatesHandler) {
      LOGGER.info("Remove filter called for {}.", updatesHandler);

      // Remove from internal maps
      ManagedObjectReference filterMoRef;
      synchronized (this) {
         filterMoRef = _streamToFilterMoRef.remove(updatesHandler);
         if (filterMoRef != null) {
            _filterMoRefToStream.remove(filterMoRef);
         }
         stopIfNoFilters();
      }
      if (filterMoRef == null) {
         LOGGER.warn("No filter found for {}.", updatesHandler);
         return;
      }

      // Destroy the filter
      com.vmware.vim.binding.vmodl.query.PropertyCollector.Filter filter =
            (Filter) _service.createStub(filterMoRef);
      filter.destroy(new FuturePromise<>());
   }

   void dispose() {
      if (this._disposed.compareAndSet(false, true)) {
         LOGGER.info("Dispose called for FilterManager for {}.", _propertyCollector);
         _waitForUpdatesRunner.stop();
         _pendingFilterCreationMap.clear();
         _pendingUpdates.clear();
         _filterMoRefToStream.clear();
         _streamToFilterMoRef.clear();
      }
   }

   private void onFilterCreated(FuturePromise<ManagedObjectReference> filterPromise,
                                ManagedObjectReference filterMoRef, FilterUpdatesHandler updatesHandler) {
      LOGGER.info("Successfully created filter for stream {}: {}.", updatesHandler,
            filterMoRef);

      if (_disposed.get()) {
         LOGGER.warn("FilterManager is disposed! Ignoring successful filter creation.");
         return;
      }

      synchronized (this) {
         // Remove from map of pending filter creations
         _pendingFilterCreationMap.remove(filterPromise);

         // Check if there are pending updates for this filter
         List<FilterUpdate> pendingUpdates = _pendingUpdates.remove(filterMoRef);
         if (pendingUpdates != null && !pendingUpdates.isEmpty()) {
            updatesHandler.handleUpdate(new PcUpdateResultImpl(pendingUpdates));
         }

         // Update local maps
         this._filterMoRefToStream.put(filterMoRef, updatesHandler);
         this._streamToFilterMoRef.put(updatesHandler, filterMoRef);
      }

      if (updatesHandler.isMarkForDelete()) {
         LOGGER.info("Filter marked for deletion: {}.", filterMoRef);
         removeFilter(updatesHandler);
      } else if (!_disposed.get()) {
         // Start waiting for updates
         this._waitForUpdatesRunner.start();
      } else {
         LOGGER.warn("FilterManager was disposed.");
      }
   }

   private void onFilterCreationError(Exception error,
                                      Promise<ManagedObjectReference> filterPromise,
                                      FilterUpdatesHandler updatesHandler) {
      LOGGER.warn("Filter creation failed with: {}.", error.getMessage());

      if (_disposed.get()) {
         LOGGER.warn("FilterManager is disposed! Ignoring filter creation error.");
         return;
      }

      synchronized (this) {
         // Remove filter from the pending filter creations map
         _pendingFilterCreationMap.remove(filterPromise);

         // Stop waiting for updates if there are no filters
         stopIfNoFilters();
      }

      if (updatesHandler.isMarkForDelete()) {
         LOGGER.info("The stream for this filter is marked for deletion. Ignoring error.");
         return;
      }

      // Show the error to the stream
      updatesHandler.handleError(error);
   }

   private void processUpdates(FilterUpdate[] updates) {
      LOGGER.info("ProcessUpdates called for {} updates.", updates.length);

      if (_disposed.get()) {
         LOGGER.warn("FilterManager is disposed! Ignoring processUpdates request.");
         return;
      }

      Map<ManagedObjectReference, List<FilterUpdate>> filterToUpdates =
            IndexUtils.indexBy(Arrays.asList(updates), update -> update.filter);
      filterToUpdates.forEach((filter, filterUpdates) -> {
         FilterUpdatesHandler resultStream;
         synchronized (this) {
            resultStream = _filterMoRefToStream.get(filter);
         }
         if (resultStream != null) {
            LOGGER.info("Publish result for filter {}.", filter);
            LOGGER.trace("Publish result for update {}.",
                  filterUpdates.stream().map(FilterUpdate::toString).collect(Collectors.joining()));
            resultStream.handleUpdate(new PcUpdateResultImpl(filterUpdates));
         } else {
            // If we do not know to which filter the results belong try to save them
            if (hasPendingFilterCreations()) {
               // Unknown for now, save it and hope that we will catch the filter creation response shortly
               LOGGER.info("Unable to find result stream. Adding to pending updates.");
               synchronized (this) {
                  _pendingUpdates
                        .computeIfAbsent(filter, (mapKey) -> new ArrayList<>(filterUpdates.size()))
                        .addAll(filterUpdates);
               }
            } else {
               // No filter creation is pending, so destroy the unknown filter
               LOGGER.warn("Unable to find result stream. No pending filter creations either." +
                     "Destroying {}.", filter);
               Filter filterStub = (Filter) _service.createStub(filter);
               filterStub.destroy(new FuturePromise<>());
            }
         }
      });
   }

   private void processError(Exception error) {

      if (_disposed.get()) {
         LOGGER.warn("FilterManager is disposed! Ignoring processError request.");
         return;
      }

      if (error instanceof ManagedObjectNotFound) {
         _monfErrorHandler.accept((ManagedObjectNotFound) error);
         return;
      }

      // If not ManagedObjectNotFound just publish it to all filters
      LOGGER.info("Publish error to all filters.");
      Collection<FilterUpdatesHandler> updatesStreams;
      synchronized (this) {
         updatesStreams = new ArrayList<>(_filterMoRefToStream.values());
      }
      updatesStreams.forEach(updatesStream -> updatesStream.handleError(error));
   }

   private synchronized boolean hasPendingFilterCreations() {
      return !_pendingFilterCreationMap.isEmpty();
   }

   private synchronized void stopIfNoFilters() {
      if (_filterMoRefToStream.isEmpty()
            && _streamToFilterMoRef.isEmpty()
            && _pendingFilterCreationMap.isEmpty()) {
         LOGGER.info("No active filters for server {}.", _service.getServerUrl());
         _waitForUpdatesRunner.stop();
      }
   }
}
