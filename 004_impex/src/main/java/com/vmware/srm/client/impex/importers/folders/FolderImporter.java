/*
 * Base for importers that create folders on an SRM server. createFolder with a parent reference
 * asks a folder stub to create a named child and waits for the task. It then maps the outcome to
 * one of four results: the new folder's reference; an existing same-named folder found in a
 * property-collector result; the parent itself for an invalid name; or null for any other error.
 * Subclasses supply the service and the property result through the constructor.
 */
package com.vmware.srm.client.impex.importers.folders;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.impex.utils.TaskUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.Folder;
import com.vmware.vim.binding.dr.fault.DuplicateName;
import com.vmware.vim.binding.vim.fault.InvalidName;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FolderImporter {
   private static final Logger LOGGER = LoggerFactory.getLogger(FolderImporter.class);

   /**
    * Service on which the folder creation tasks are monitored.
    */
   protected final SrmService _srmService;
   /**
    * Cached properties read by getExistingFolder. A folder missing from this result cannot be
    * found as existing.
    */
   protected final PcResult _basicElementsPcResult;

   public FolderImporter(SrmService srmService, PcResult basicElementsPcResult) {
      _srmService = srmService;
      _basicElementsPcResult = basicElementsPcResult;
   }

   // TODO: Maybe we should have util class for everything related to Folders
   protected Promise<ManagedObjectReference> createFolder(ManagedObjectReference parent, Folder folder, String name) {
      // materialize passes the error to thenApply as a value, so each fault type can be mapped
      // instead of failing the chain.
      return createFolder(folder, name).materialize()
            .thenApply(result -> {
               if (result.isSuccessful()) {
                  LOGGER.info("Folder '{}' was created successfully.", name);
                  return result.getResult();
               } else if (result.getError() instanceof DuplicateName) {
                  LOGGER.info("Folder '{}' already exists.", name);
                  // Example: if "Plans" already exists under the parent, the parent's children are
                  // searched and the matching DrFolder reference is returned. The result is null
                  // if the cached data lacks it.
                  return getExistingFolder(parent, name);
               } else if (result.getError() instanceof InvalidName) {
                  LOGGER.info("Contents from folder '{}' will be mapped to it's parent folder.", name);
                  // An invalid name cannot be created, so the parent folder is used in its
                  // place.
                  return parent;
               } else {
                  LOGGER.warn("Failed to create folder '{}', error: '{}'.", name, result.getError());
                  // Other faults give null rather than a rejected promise, so callers have to
                  // check for null.
                  return null;
               }
            });
   }

   protected Promise<ManagedObjectReference> createFolder(Folder parent, String name) {
      LOGGER.info("Creating Folder '{}'.", name);
      FuturePromise<ManagedObjectReference> taskPromise = new FuturePromise<>();
      // The FuturePromise gets the creation task reference. thenCompose then waits for that task,
      // whose result is the folder reference.
      parent.createFolder(name, taskPromise);
      return taskPromise.thenCompose(taskMoRef -> TaskUtil.monitorTask(_srmService, taskMoRef));
   }

   protected ManagedObjectReference getExistingFolder(ManagedObjectReference folder, String name) {
      ManagedObjectReference[] children =
            (ManagedObjectReference[]) _basicElementsPcResult.getProperty(folder, "childEntity");
      // Only children of type DrFolder whose cached name equals the requested name exactly are
      // kept, and the first match is returned.
      return Arrays.stream(children)
            .filter(child -> "DrFolder".equals(child.getType()))
            .filter(child -> name.equals(_basicElementsPcResult.getProperty(child, "name")))
            .findFirst()
            .orElse(null);
   }

}
