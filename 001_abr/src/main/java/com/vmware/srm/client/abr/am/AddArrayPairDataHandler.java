/*
 * Adds replicated array pairs under one array manager and, for each new pair, starts device
 * discovery, with the whole chain run through a managed task. handle resolves the manager's SRM
 * server and its paired site, then calls addArrayPair for each AddArrayPairData. addArrayPair
 * waits for the add-pair task reference and hands it to startDiscoverDevicesTask. That method
 * waits for the add task to finish and checks whether the remote site is connected before starting
 * discovery. The per-pair results are collected into a DrDataList.
 */
package com.vmware.srm.client.abr.am;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.srm.client.abr.am.data.AddArrayPairData;
import com.vmware.srm.client.abr.am.data.EnableArrayPairsData;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.commonData.OperationResult;
import com.vmware.srm.client.infrastructure.connectivity.utils.ConnectivityUtil;
import com.vmware.srm.client.infrastructure.exceptions.ExceptionUtil;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.infrastructure.tasks.TaskMonitor;
import com.vmware.srm.client.infrastructure.tasks.TaskUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.Server;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.storage.ArrayManager;
import com.vmware.vim.binding.dr.storage.ReplicatedArrayPair;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DrInputType(EnableArrayPairsData.class)
public class AddArrayPairDataHandler implements SrmRequestHandler {

   private static final Logger LOGGER =
      LoggerFactory.getLogger(AddArrayPairDataHandler.class);

   @Override
   public Promise<MoRefData> handle(
         DrData input, SrmRequestContext context) {

      SrmServersView view = (SrmServersView) context.view();
      EnableArrayPairsData inputData = (EnableArrayPairsData) input;
      MoRefData amMoRef = inputData.getArrayManagerRef();

      // This server promise is shared by the pair lookup below and by the service lookup inside
      // the managed task.
      Promise<SrmServer> srmPromise = view.getServerBy(amMoRef.getServerGuid());
      Promise<ManagedObjectReference> remoteSitePromise = srmPromise
            .thenCompose(SrmServer::getPair)
            .thenApply(pair -> {
               // A server with no pair cannot host array pairs, so the chain fails with a
               // not-paired exception naming the manager's server guid.
               if (pair == null) {
                  throw ExceptionUtil.getSrmNotPairedException(amMoRef.getServerGuid());
               }
               return pair.pairServerVmomiRef();
            });
      // The chain is handed to TaskUtil.toManagedTask and only the returned task reference is sent
      // back; the per-pair list is not part of this handler's result.
      ManagedObjectReference mtRef = TaskUtil.toManagedTask(() ->
            srmPromise
                  .thenApply(Server::service)
                  .thenCombineCompose(remoteSitePromise, (srmService, remoteSite) -> {

         // The manager stub is created once and shared by every pair added in this request.
         ArrayManager arrayManager = (ArrayManager) srmService.createStub(amMoRef);

         return Streams
               .from(inputData.getAddArrayPairDataList())
               .flatMap(addArrayPairData -> addArrayPair(
                     view, srmService, arrayManager, addArrayPairData, remoteSite))
               .reduce(new DrDataList<OperationResult>(), (list, next) -> {
                  list.add(next);
                  return list;
               });
      }));

      return Promises.resolve(new MoRefData(mtRef));
   }

   private Promise<OperationResult> addArrayPair(
         SrmServersView view, SrmService srmService, ArrayManager arrayManager,
         AddArrayPairData pairData, ManagedObjectReference remoteSite) {

      // Receives the reference of the add-pair task, not the pair itself.
      FuturePromise<ManagedObjectReference> taskPromise = new FuturePromise<>();

      arrayManager.addArrayPair(
            pairData.getArrayId(), remoteSite, pairData.getPeerArrayId(), taskPromise);
      // Wait for the add pair task, then start discovering devices on the new pair
      return taskPromise
            .thenCompose(task -> startDiscoverDevicesTask(view, srmService, task));
   }

   private Promise<OperationResult> startDiscoverDevicesTask(SrmServersView view,
         SrmService srmService, ManagedObjectReference taskRef) {
      // The add-pair task is monitored until it finishes; its result is the reference of the new
      // replicated pair.
      Task task = (Task) srmService.createStub(taskRef);
      TaskMonitor<ManagedObjectReference> monitor = new TaskMonitor<>(task);

      Promise<ManagedObjectReference> replicatedPairPromise = monitor.start();
      // Connectivity is fetched in parallel with the task monitoring, and both must resolve before
      // discovery starts.
      Promise<Boolean> srmServersConnectedPromise =
            ConnectivityUtil.getRemoteSiteConnected(taskRef, view);

      return replicatedPairPromise
            .thenCombineCompose(srmServersConnectedPromise, (replicatedPairRef, srmServersConnected) -> {

         ReplicatedArrayPair pair = (ReplicatedArrayPair) srmService.createStub(replicatedPairRef);
         FuturePromise<ManagedObjectReference> discoverDevicesTask = new FuturePromise<>();

         LOGGER.trace("Starting discover devices for replicated array pair [{}], "
                     + "when isRemoteSiteConnected is [{}].", replicatedPairRef,
               srmServersConnected);

         // The flag is the inverse of connectivity: a disconnected remote site gives
         // discoverDevices(true, ...), a connected one gives false.
         pair.discoverDevices(!srmServersConnected, discoverDevicesTask);
         // The result carries the discovery task reference, so each OperationResult points at
         // discovery rather than at the add-pair task.
         return discoverDevicesTask.thenApply(taskResult -> {
            OperationResult opResult = new OperationResult();
            opResult.setTask(new MoRefData(taskResult));
            return opResult;
         });
      });
   }
}
