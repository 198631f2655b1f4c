/*
 * Adds replicated array pairs to an existing array manager and discovers their devices. addPair
 * makes a stub for the array manager on the local server and starts doAddPair for every imported
 * pair together. For each pair, doAddPair adds the array pair against the local pair's partner
 * server and waits for that task. It then makes a stub for the resulting replicated array pair,
 * starts device discovery, and waits for that task too. The server and service come from the
 * shared import context, so the context must be set up before addPair runs.
 */
package com.vmware.srm.client.impex.importers.arrayManagers;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.srm.client.impex.configurables.arrayManagers.IeArrayPair;
import com.vmware.srm.client.impex.tool.ImpexImportSrmContext;
import com.vmware.srm.client.impex.tool.SrmServersDataWrapper;
import com.vmware.srm.client.impex.utils.IContextUtil;
import com.vmware.srm.client.impex.utils.TaskUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.storage.ArrayManager;
import com.vmware.vim.binding.dr.storage.ReplicatedArrayPair;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArrayPairImporter {
   private static final Logger LOGGER = LoggerFactory.getLogger(ArrayPairImporter.class);

   public Promise<Void> addPair(ManagedObjectReference amMoRef, List<IeArrayPair> ieArrayPairs, String amName) {
      // A null list resolves at once. An empty list goes on to collect with no promises in it.
      if (ieArrayPairs == null) {
         LOGGER.debug("IeArrayPairs are null for array manager '{}'.", amName);
         return Promises.resolve(null);
      }
      ArrayManager arrayManager = (ArrayManager) IContextUtil.getSrmService(/* local */true).createStub(amMoRef);
      // materialize turns each pair's outcome, success or error, into a result value. A failed
      // pair therefore still counts as finished when all the results are collected.
      Promise<?>[] results = ieArrayPairs.stream().map(ieArrayPair -> doAddPair(arrayManager, ieArrayPair)
            .materialize()).toArray(Promise[]::new);
      // The per-pair results are dropped, and the caller sees only completion.
      return Streams.from(results).collect().thenApply(unused -> null);
   }

   private Promise<Void> doAddPair(ArrayManager arrayManager, IeArrayPair ieArrayPair) {
      final String key = ieArrayPair.getKey();
      final String pairKey = ieArrayPair.getPairKey();
      final SrmServersDataWrapper serversData = ImpexImportSrmContext.get().getServersDataWrapper();
      // Every task in this chain is monitored through the local server's service, the same server
      // whose stub addPair created.
      final SrmService service = serversData.getLocalPair().server().service();
      // Add array pair
      FuturePromise<ManagedObjectReference> addApTaskPromise = new FuturePromise<>();
      // The partner server reference is taken from the local pair, the same pair whose service
      // runs the tasks.
      ManagedObjectReference pairServerRef = serversData.getLocalPair().pairServerVmomiRef();
      arrayManager.addArrayPair(key, pairServerRef, pairKey, addApTaskPromise);
      // Each step waits for the previous task to end. Discovery starts only after the add task has
      // produced the replicated pair reference.
      return addApTaskPromise.thenCompose(addApTaskMoRef -> TaskUtil.monitorTask(service, addApTaskMoRef))
            // Trigger discover devices on the new replicated array pair
            .thenCompose(replicatedApMoRef ->
                  discoverDevices((ReplicatedArrayPair) service.createStub(replicatedApMoRef), key, pairKey))
            .thenCompose(discoverDevicesTaskMoRef -> TaskUtil.monitorTask(service, discoverDevicesTaskMoRef))
            .thenApply(discoverDevicesDone -> null);
   }

   private Promise<ManagedObjectReference> discoverDevices(ReplicatedArrayPair replicatedArrayPair, String key,
         String pairKey) {
      LOGGER.info("Starting Discovery Devices for array pair with keys '{}' and '{}'.", key, pairKey);
      FuturePromise<ManagedObjectReference> discoverDevicesTaskPromise = new FuturePromise<>();
      // The call yields a discovery task reference, which doAddPair then monitors to completion.
      replicatedArrayPair.discoverDevices(/* vlun */false, discoverDevicesTaskPromise);
      return discoverDevicesTaskPromise
            .onSuccess(done -> LOGGER.info("Discovery Devices done for array pair with keys '{}' and '{}'.", key,
                  pairKey))
            .onError(error -> LOGGER.warn("Discovery Devices failed for array pair with keys '{}' and '{}'.",
                  key, pairKey, error));
   }
}
