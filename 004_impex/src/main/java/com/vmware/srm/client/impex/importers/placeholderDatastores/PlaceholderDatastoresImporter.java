/*
 * Imports placeholder datastores into the local or remote SRM server chosen by the local flag. The
 * datastore ids configured for that side are read from the import context and turned into managed
 * object references through the inventory lookup. Ids missing from the lookup are reported as
 * import errors and dropped. The remaining references go to a single addDatastore call on the
 * server's placeholder datastore manager, and the returned task is monitored, with the outcome
 * logged and any failure added to the import context.
 */
package com.vmware.srm.client.impex.importers.placeholderDatastores;

import static com.vmware.srm.client.impex.utils.IContextUtil.getSrmContent;
import static com.vmware.srm.client.impex.utils.IContextUtil.getSrmService;
import static com.vmware.srm.client.impex.utils.ImpexL10N.localize;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.impex.configurables.placeholderDatastores.IePlaceholderDatastores;
import com.vmware.srm.client.impex.importers.inventory.InventoryExtractor.InventoryLookup;
import com.vmware.srm.client.impex.tool.ImpexImportSrmContext;
import com.vmware.srm.client.impex.utils.TaskUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.PlaceholderDatastoreManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlaceholderDatastoresImporter {

   private final static Logger LOGGER = LoggerFactory.getLogger(PlaceholderDatastoresImporter.class);

   /**
    * Maps exported datastore ids to managed object references on the target site, so it decides
    * which configured placeholders can be imported.
    */
   private final InventoryLookup _inventory;

   public PlaceholderDatastoresImporter(InventoryLookup inventory) {
      _inventory = inventory;
   }

   public Promise<Void> create(boolean local) {
      ManagedObjectReference[] datastores = getDatastoresMoRefs(getPlaceholders(local));

      ManagedObjectReference placeholderDatastoreManager = getSrmContent(local).placeholderDatastoreManager;
      String serverGuid = placeholderDatastoreManager.getServerGuid();

      // Covers both an empty configuration and the case where every id was missing from the
      // inventory. The server is not called and the promise resolves at once.
      if (ArrayUtils.isEmpty(datastores)) {
         LOGGER.info("No placeholder datastores to import for server with guid '{}'.", serverGuid);
         return Promises.resolve(null);
      }

      SrmService service = getSrmService(local);

      PlaceholderDatastoreManager psManager = (PlaceholderDatastoreManager) service.createStub(placeholderDatastoreManager);

      // The stub call hands the created task's reference to this promise asynchronously. The chain
      // below waits for that task to finish, not just for the call to return.
      FuturePromise<ManagedObjectReference> taskMoRefFP = new FuturePromise<>();
      psManager.addDatastore(datastores, taskMoRefFP);

      return taskMoRefFP
            .thenCompose(taskMoRef ->
                  TaskUtil
                        .monitorTask(service, taskMoRef))
            .onSuccess(unused -> LOGGER.info(
                  "Successfully imported placeholder datastores for server with guid '{}'.", serverGuid))
            .onError(error -> {
               LOGGER.warn(
                     "Failed to import placeholder datastores for server with guid '{}'.", serverGuid, error);
               // Records the failure under the localized placeholders label so it shows up in the
               // import's error report.
               ImpexImportSrmContext.get().addError(localize("placeholders"), error);
            })
            .thenApply(unused -> null);
      }

   /**
    * Uses only the first entry whose isLocal equals local; if none matches, the result is
    * an empty list.
    */
   private List<String> getPlaceholders(boolean local) {
      return ImpexImportSrmContext.get().getConfigurablesWrapper().getPlaceholders().stream()
            .filter(iePlaceholders -> iePlaceholders.isLocal() == local)
            .findFirst()
            .map(IePlaceholderDatastores::getDatastores)
            .orElse(Collections.emptyList());
   }

   private ManagedObjectReference[] getDatastoresMoRefs(List<String> datastoreIds) {
      return datastoreIds.stream()
            .filter(id -> {
               // Each missing id produces its own localized error naming the datastore, and only
               // that entry is dropped, so the other datastores are still added.
               boolean containsKey = _inventory.containsKey(id);

               if (!containsKey) {
                  String err = localize("placeholders.create", ImpexImportSrmContext.get().names().getDatastore(id));
                  LOGGER.warn(err);
                  ImpexImportSrmContext.get().addError(err);
               }

               return containsKey;
            })
            .map(_inventory::get)
            .toArray(ManagedObjectReference[]::new);
   }
}
