/*
 * Lists every datastore on one side's vCenter and marks which ones the SRM server on that same
 * side reports as suitable for placeholders. handle wraps handleInternal with
 * TaskUtil.toManagedTask and answers with the resulting task reference, not with the list itself.
 * Inside, one chain resolves the vCenter service instance and dispatches getDatastoresList. The
 * other starts the placeholder datastore manager's suitable-datastore query and waits for that
 * task. buildData merges both results, keeping the order of the full datastore list.
 */
package com.vmware.srm.client.sites.configure;

import com.vmware.dr.client.shared.datastores.data.DatastoreListItemData;
import com.vmware.dr.client.shared.datastores.data.DatastoresListRequestData;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.commonData.BooleanDrData;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.infrastructure.tasks.TaskUtil;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.sites.configure.data.PlaceholderDatastoreData;
import com.vmware.srm.client.topology.client.view.Server;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmPairSetup;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.vmomi.Service;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.PlaceholderDatastoreManager;
import com.vmware.vim.binding.dr.ServiceInstanceContent;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The boolean input says whether the local server is meant; both lookups in handleInternal use its
 * negation to choose the server.
 */
@DrInputType(BooleanDrData.class)
public class PlaceholderDatastoresDataHandler implements SrmRequestHandler {

   private static final Logger LOGGER = LoggerFactory.getLogger
      (PlaceholderDatastoresDataHandler.class);

   /**
    * handleInternal is handed to TaskUtil.toManagedTask as a lambda, and the returned reference is
    * resolved immediately in a MoRefData.
    */
   @Override
   public Promise<MoRefData> handle(DrData input, SrmRequestContext context) {
      ManagedObjectReference mtRef =
         TaskUtil.toManagedTask(() -> handleInternal(input, context));
      return Promises.resolve(new MoRefData(mtRef));
   }

   private Promise<DrDataList<PlaceholderDatastoreData>> handleInternal(DrData input,
      SrmRequestContext context) {

      BooleanDrData isLocalData = (BooleanDrData) input;
      boolean isLocal = isLocalData.getValue();
      LOGGER.trace("Get Placeholder Datastores for server with guid: [{}], local: [{}]",
         (isLocal ? ((SrmServer) context.extServer()).guid() : ((SrmPairSetup) context.pairSetup())
            .pairServerGuid()), isLocal);

      // The vCenter server is reduced to its service instance moRef, because getDatastoresList
      // takes the vCenter reference rather than the server object.
      Promise<List<DatastoreListItemData>> allDsPromise =
         TopologyUtil.getVc(context, !isLocal)
            .thenApply(Server::service)
            .thenCompose(Service::getServiceInstance)
            .thenApply(si -> new MoRefData(si._getRef()))
            .thenCompose(vcServerMoRef -> getAllDatastores(context, vcServerMoRef));

      // This chain ends in a map from datastore reference to whether it is already a placeholder
      // datastore.
      Promise<Map<ManagedObjectReference, Boolean>> suitableDatastoresPromise =
         TopologyUtil.getSrmService(context, !isLocal)
            .thenCompose(this::getSuitableDatastores);


      // thenCombine waits for both lists before building rows.
      return allDsPromise.thenCombine(suitableDatastoresPromise, this::buildData);
   }

   /**
    * Datastore clusters are expanded so their member datastores appear as separate rows, and the
    * file management privilege check is turned off. The dispatch result is cast unchecked to the
    * list type.
    */
   private Promise<List<DatastoreListItemData>> getAllDatastores(SrmRequestContext context,
      MoRefData moRef) {

      DatastoresListRequestData data = new DatastoresListRequestData();
      data.setVcRef(moRef);
      data.setExpandDatastoreClusters(true);
      data.setCheckFileManagementPrivilege(false);

      return
         context.dispatch("getDatastoresList", data)
            .thenApply((result) -> (DrDataList<DatastoreListItemData>)result);
   }

   /**
    * querySuitableDatastores returns only a task reference; the SuitableDatastoreInfo array
    * arrives as the task's result once waitForTaskToFinish completes.
    */
   private Promise<Map<ManagedObjectReference, Boolean>> getSuitableDatastores(SrmService
      service) {

      return
         getPlaceholderDatastoreManager(service)
            .thenCompose(this::querySuitableDatastores)
            .thenCompose((ManagedObjectReference suitableDsTaskMoRef)
               -> TaskUtil.waitForTaskToFinish(service, suitableDsTaskMoRef))
            .thenApply((Object taskResult)
               -> constructDatastoresMap((PlaceholderDatastoreManager.SuitableDatastoreInfo[])
               taskResult));
   }

   /**
    * The manager is reached through the service content: its reference there is turned into a
    * callable stub.
    */
   private Promise<PlaceholderDatastoreManager> getPlaceholderDatastoreManager(
      SrmService srmService) {

      return srmService.getContent()
         .thenApply((ServiceInstanceContent content) ->
            (PlaceholderDatastoreManager)srmService.createStub(content.placeholderDatastoreManager));
   }

   private Promise<ManagedObjectReference> querySuitableDatastores(
      PlaceholderDatastoreManager manager) {

      FuturePromise<ManagedObjectReference> suitableDsPromise = new FuturePromise<>();
      manager.querySuitableDatastoresForFolder(null, suitableDsPromise);

      return suitableDsPromise;
   }

   /**
    * Maps each suitable datastore to its isPlaceholderDatastore flag. Null or empty input gives an
    * empty map, and a repeated key makes toMap throw IllegalStateException.
    */
   private Map<ManagedObjectReference, Boolean> constructDatastoresMap(PlaceholderDatastoreManager
      .SuitableDatastoreInfo[] dsInfos) {

      if (ArrayUtils.isEmpty(dsInfos)) {
         return Collections.emptyMap();
      }

      return Arrays.stream(dsInfos)
            .collect(Collectors.toMap(PlaceholderDatastoreManager.SuitableDatastoreInfo::getKey,
               PlaceholderDatastoreManager.SuitableDatastoreInfo::isPlaceholderDatastore));
   }

   /**
    * A datastore present in the map is suitable, and its map value says whether it is already
    * configured. For example, a value of false gives suitable=true, alreadyConfigured=false, while
    * a datastore absent from the map gets false for both.
    */
   private DrDataList<PlaceholderDatastoreData> buildData(
      List<DatastoreListItemData> allDatastores,
      Map<ManagedObjectReference, Boolean> suitableDatastores) {

      DrDataList<PlaceholderDatastoreData> allPlaceholderDatastoreData =
            new DrDataList<>();

      for (DatastoreListItemData dataStore : allDatastores) {

         ManagedObjectReference dsMoRef = dataStore.getRef();
         PlaceholderDatastoreData placeholderDsData = new PlaceholderDatastoreData();
         placeholderDsData.setMoRef(dsMoRef);
         placeholderDsData.setName(dataStore.getName());
         placeholderDsData.setAccessible(dataStore.isAccessible());
         placeholderDsData.setOverallStatus(dataStore.getOverallStatus());

         if (suitableDatastores.containsKey(dsMoRef)) {

            placeholderDsData.setSuitable(true);
            placeholderDsData.setAlreadyConfigured(suitableDatastores.get(dsMoRef));
         } else {
            placeholderDsData.setSuitable(false);
            placeholderDsData.setAlreadyConfigured(false);
         }

         allPlaceholderDatastoreData.add(placeholderDsData);
      }
      return allPlaceholderDatastoreData;
   }

}
