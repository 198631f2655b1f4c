/*
 * Creates one array manager on an SRM server from an imported description. create resolves the
 * storage adapter by name through a name-to-reference map built from that site's storage manager.
 * It then builds connection specs with the supplied credentials, calls createArrayManager on a
 * storage manager stub, and monitors the returned task. Each step runs only after the previous
 * promise succeeds. The description's local flag selects the site for every lookup and call.
 */
package com.vmware.srm.client.impex.importers.arrayManagers;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.impex.configurables.arrayManagers.ArrayManagerConverter;
import com.vmware.srm.client.impex.configurables.arrayManagers.IeArrayManager;
import com.vmware.srm.client.impex.configurables.arrayManagers.IeStorageAdapter;
import com.vmware.srm.client.impex.utils.IContextUtil;
import com.vmware.srm.client.impex.utils.StorageAdapterUtil;
import com.vmware.srm.client.impex.utils.TaskUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.vim.binding.dr.storage.AdapterConnectionSpec;
import com.vmware.vim.binding.dr.storage.StorageManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArrayManagerImporter {
   private static final Logger LOGGER = LoggerFactory.getLogger(ArrayManagerImporter.class);

   public Promise<ManagedObjectReference> create(IeArrayManager ieArrayManager, String username, String password) {
      LOGGER.info("Creating array manager '{}'.", ieArrayManager.getName());
      IeStorageAdapter ieAdapter = ieArrayManager.getStorageAdapter();
      // Without an adapter there is no name to look up, so the promise is rejected before any
      // server call.
      if (ieAdapter == null) {
         return Promises.reject(new RuntimeException("No storage adapter for array manager: " + ieArrayManager
               .getName()));
      }
      boolean local = ieArrayManager.isLocal();
      Promise<Map<String, ManagedObjectReference>> adapterMapPromise =
            StorageAdapterUtil.getSANameToMoRef(IContextUtil.getSrmView(),
                  IContextUtil.getSrmContent(local).storageManager);
      // getStorageAdapterRef throws when the name is missing. That throw inside thenApply ends the
      // chain before any connection spec is built.
      return adapterMapPromise.thenApply(adapterMap -> getStorageAdapterRef(ieAdapter, adapterMap)).thenCompose(adapter -> {
         AdapterConnectionSpec[] connectionSpec =
               ArrayManagerConverter.connectionSpecToVmodl(ieArrayManager.getConnectionSpec(), username, password,
                     ieArrayManager.getName());

         // A null or empty spec array rejects with "ConnectionSpec" as the message, and
         // createArrayManager is not called.
         if (ArrayUtils.isEmpty(connectionSpec)) {
            return Promises.reject(new IllegalArgumentException("ConnectionSpec"));
         }
         // This yields a task reference, not the array manager. The next step waits on that task,
         // and the task's result is what create returns.
         return createArrayManager(ieArrayManager, local, adapter, connectionSpec);
      }).thenCompose(taskMoRef -> TaskUtil.monitorTask(IContextUtil.getSrmService(local), taskMoRef))
            .onSuccess(arrayManagerMoRef -> LOGGER.info("Array manager '{}' was created successfully.",
                  ieArrayManager.getName()))
            .onError(error -> LOGGER.warn("Failed to create array manager '{}'.", ieArrayManager.getName(), error));
   }

   private ManagedObjectReference getStorageAdapterRef(IeStorageAdapter ieAdapter,
         Map<String, ManagedObjectReference> adapterMap) {
      String adapterName = ieAdapter.getName();
      // The lookup uses the exact adapter name as keyed in the map built from the server.
      ManagedObjectReference adapter = adapterMap.get(adapterName);
      if (adapter == null) {
         throw new RuntimeException("No adapter ref for: " + adapterName);
      }
      return adapter;
   }

   private Promise<ManagedObjectReference> createArrayManager(IeArrayManager ieArrayManager, boolean local,
         ManagedObjectReference adapter, AdapterConnectionSpec[] connectionSpec) {
      // The stub uses the same local flag as the adapter map, so the adapter reference and the
      // storage manager belong to the same server.
      StorageManager storageManager =
            (StorageManager) IContextUtil.getSrmService(local).createStub(
                  IContextUtil.getSrmContent(local).storageManager);
      FuturePromise<ManagedObjectReference> taskMoRefPromise = new FuturePromise<>();
      // The FuturePromise receives the creation task's reference once the call returns.
      storageManager.createArrayManager(ieArrayManager.getName(), adapter, connectionSpec, taskMoRefPromise);
      return taskMoRefPromise;
   }
}
