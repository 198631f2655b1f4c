/*
 * Defines the shared flow for creating and removing inventory mappings at an SRM server, leaving
 * the per-kind calls to subclasses that MappingsMutatorFactory picks. create gets the inventory
 * mapper and runs each mapping through the processMapping hook. It can then filter the results
 * against existing mappings. It creates them either directly after a remote-site login or as
 * placeholder mappings on the paired site's mapper. remove also logs in to the remote site before
 * deleting. Each step is asynchronous, and results come back as BooleanDrData, false when there
 * was nothing to do.
 */
package com.vmware.srm.client.sites.configure.mappings;

import com.vmware.dr.client.shared.data.mappings.InventoryMappingData;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.srm.client.infrastructure.commonData.BooleanDrData;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.sites.configure.InventoryMappingUtil;
import com.vmware.srm.client.sites.configure.PlaceholderMappingDataUtil;
import com.vmware.srm.client.sites.configure.validators.InventoryMappingValidator;
import com.vmware.srm.client.sites.configure.validators.VSphereInventoryMappingValidator;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.InventoryMapper;
import com.vmware.vim.binding.dr.InventoryMapperPeer;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MappingsMutator {

   private static final Logger LOGGER = LoggerFactory.getLogger(MappingsMutator.class);

   protected final SrmServer _srmServer;
   protected final SrmServersView _view;

   public MappingsMutator(
      SrmServer srmServer,
      SrmServersView view) {
      this._srmServer = srmServer;
      this._view = view;
   }

   public Promise<BooleanDrData> create(
      List<? extends InventoryMappingData> mappings,
      boolean existingMappingsPreserved,
      boolean isPlaceholderMapping) {

      return InventoryMappingUtil.getInventoryMapper(this._view, this._srmServer)
            .thenCompose(mapper -> {

                // Each input mapping goes through processMapping, whose default returns it
                // unchanged. A subclass may rewrite endpoints first, so validation sees the
                // rewritten form.
                Promise<Collection<InventoryMappingData>> mappingsToAddPromise = Streams.from(mappings)
                        .flatMap(this::processMapping)
                        .collect();

                if (existingMappingsPreserved) {
                    // Existing mappings are fetched only in this branch, and the two promises are
                    // combined so that both results are ready before filtering.
                    Promise<List<InventoryMappingData>> existingMappingsPromise = getExistingMappings(mapper);
                    return mappingsToAddPromise.thenCombineCompose(existingMappingsPromise, (processedMappings, existingMappings) -> {

                        // Only mappings that pass validation against the existing ones are created
                        InventoryMappingValidator validator = new VSphereInventoryMappingValidator();

                        // A mapping that fails validation is dropped without error; if every one
                        // is dropped, the empty list makes createMappingsBase return false.
                        List<InventoryMappingData> validatedMapping = processedMappings.stream()
                            .filter(mapping -> validator.validate(mapping, existingMappings))
                            .collect(Collectors.toList());

                        return createMappingsBase(mapper, validatedMapping, isPlaceholderMapping);
                    });
                } else {
                    return mappingsToAddPromise.thenCompose(
                            processedMappings -> createMappingsBase(mapper, processedMappings, isPlaceholderMapping));
                }
            });
   }

   /**
    * Returns false without contacting any server for a null or empty list; otherwise returns true
    * after the remote-site login and the removal both complete.
    */
   public Promise<BooleanDrData> remove(InventoryMapper mapper,
            List<InventoryMappingData> mappings) {

      if (CollectionUtils.isEmpty(mappings)) {
         return Promises.resolve(new BooleanDrData(false));
      }

      return TopologyUtil.loginRemoteSite(this._srmServer).thenCompose(ignored -> {

         // Mappings are removed by their primary object only; the secondary object plays no part
         // in choosing what is deleted.
         List<ManagedObjectReference> mappingsToRemove = mappings.stream()
                  .map(InventoryMappingData::getPrimaryObject)
                  .collect(Collectors.toList());

         Promise<Void> promise =
               removeMappings(mapper,
                              mappingsToRemove.toArray(new ManagedObjectReference[mappingsToRemove.size()]));

         return promise.thenApply(unused -> {
            return new BooleanDrData(true);
         }).onSuccess(unused -> LOGGER.trace("Remove Mappings Operation passed OK")
         );
      });
   }

   protected abstract Promise<List<InventoryMappingData>> getExistingMappings(InventoryMapper mapper);

   /**
    * The default hook passes the mapping through untouched; subclasses override it to adjust
    * endpoints before creation.
    */
   protected Promise<InventoryMappingData> processMapping(InventoryMappingData mapping) {
      return Promises.resolve(mapping);
   }

   protected abstract Promise<BooleanDrData> createMappings(
      InventoryMapper mapper, Collection<InventoryMappingData> mappings);

   protected abstract Promise<Void> removeMappings(InventoryMapper mapper,
           ManagedObjectReference[] mappingsToRemove);

   /**
    * Picks the creation path. Nothing to create gives false, placeholder mappings go to the paired
    * mapper without this login step, and ordinary ones need the remote-site login before the
    * subclass's createMappings runs.
    */
   protected Promise<BooleanDrData> createMappingsBase(InventoryMapper mapper, Collection<InventoryMappingData> mappings,
           boolean placeholderMapping) {
       if (CollectionUtils.isEmpty(mappings)) {
          return Promises.resolve(new BooleanDrData(false));
       }

       if (placeholderMapping) {
          return createPlaceholderMappings(mappings);
       }

       return TopologyUtil.loginRemoteSite(this._srmServer)
               .thenCompose(ignored -> createMappings(mapper, mappings));
   }

   /**
    * Starts one placeholder operation per mapping together rather than one after another, and
    * answers true only after Promises.all sees every one finish.
    */
   protected Promise<BooleanDrData> createPlaceholderMappings(Collection<InventoryMappingData> mappings) {
      Promise<InventoryMapperPeer> peerMapperPr = PlaceholderMappingDataUtil.getPairedInventoryMapper(this._srmServer,
               this._view);

      return peerMapperPr.thenCompose((peerMapper) -> {
         List<Promise<BooleanDrData>> operations = mappings.stream()
                 .map((mapping) -> createPlaceholderMapping(peerMapper, mapping))
                 .collect(Collectors.toList());

         return Promises.all(operations.toArray(new Promise[mappings.size()]))
                 .thenApply((aVoid) -> new BooleanDrData(true));
      });
   }

   protected abstract Promise<BooleanDrData> createPlaceholderMapping(InventoryMapperPeer imPeer,
           InventoryMappingData mapping);
}
