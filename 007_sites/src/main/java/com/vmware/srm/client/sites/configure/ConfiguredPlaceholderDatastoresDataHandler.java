/*
 * Lists the placeholder datastores configured on the local or paired SRM server, choosing the side
 * from a BooleanDrData flag. handle first resolves the SrmService for that side and reads its
 * service content to build a PlaceholderDatastoreManager stub. It then asks the manager for its
 * placeholder datastore infos through a FuturePromise, and maps each info to a
 * ConfiguredPlaceholderDatastoreData row. A row holds the key, the unescaped name, the visible-to
 * object names joined into one string, and the overall status.
 */
package com.vmware.srm.client.sites.configure;

import com.vmware.dr.client.shared.datastores.data.DatastoreOverallStatus;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.BooleanDrData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.infrastructure.utils.MixedUtil;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.sites.configure.data.ConfiguredPlaceholderDatastoreData;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmPairSetup;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.PlaceholderDatastoreManager;

import java.util.Arrays;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DrInputType(BooleanDrData.class)
public class ConfiguredPlaceholderDatastoresDataHandler implements SrmRequestHandler {

   private static final Logger LOGGER = LoggerFactory.getLogger(ConfiguredPlaceholderDatastoresDataHandler.class);
   /**
    * Separator placed before every visible-to name except the first, so no trailing separator
    * appears.
    */
   private static final String CONCATENATOR = ", ";

   @Override
   public Promise<DrDataList<ConfiguredPlaceholderDatastoreData>> handle(DrData input, SrmRequestContext context) {

      BooleanDrData isLocalData = (BooleanDrData) input;
      final boolean isLocal = isLocalData.getValue();
      LOGGER.trace("Get Configured Placeholder Datastores for server with guid: [{}], local: [{}]",
                   isLocal ?
                   ((SrmServer) context.extServer()).guid() :
                   ((SrmPairSetup) context.pairSetup()).pairServerGuid(),
                   isLocal
      );

      // TopologyUtil.getSrmService is given !isLocal, so a true input selects the server handling
      // the request and a false one its pair, as the log line above pairs them.
      return TopologyUtil.getSrmService(context, !isLocal)
            .thenCompose(this::getPlaceholderDatastoreManager)
            .thenCompose(this::getPlaceholderDatastores)
            .thenApply(this::constructResult);
   }

   private Promise<PlaceholderDatastoreManager> getPlaceholderDatastoreManager(SrmService srmService) {
      // The manager comes from a reference in the service content, and createStub turns that
      // reference into a callable stub.
      return srmService.getContent().thenApply(content -> (PlaceholderDatastoreManager) srmService.createStub(content.placeholderDatastoreManager));
   }
   
   private FuturePromise<PlaceholderDatastoreManager.PlaceholderDatastoreInfo[]> getPlaceholderDatastores(PlaceholderDatastoreManager manager) {
      FuturePromise<PlaceholderDatastoreManager.PlaceholderDatastoreInfo[]> futurePromise = new FuturePromise<>();
      // The FuturePromise is passed as the call's callback and completes when the call returns, so
      // it is handed on before it holds a value.
      manager.getPlaceholderDatastore(futurePromise);
      
      return futurePromise;
   }

   private DrDataList<ConfiguredPlaceholderDatastoreData> constructResult(PlaceholderDatastoreManager.PlaceholderDatastoreInfo[] infos) {
	   // A null array from the manager becomes an empty list instead of a NullPointerException in
	   // the stream below.
	   if (infos == null) {
	      return DrDataList.empty();
	   }
	   
	   DrDataList<ConfiguredPlaceholderDatastoreData> configuredPlaceholderDatastores = new DrDataList<>();
	   Arrays.stream(infos).forEach(info -> {
	      configuredPlaceholderDatastores.add(constructDatastoreData(info));
      });
	   
	   return configuredPlaceholderDatastores;
   }
   
   private ConfiguredPlaceholderDatastoreData constructDatastoreData(PlaceholderDatastoreManager.PlaceholderDatastoreInfo info) {
      
      PlaceholderDatastoreManager.ObjectInfo[] visibleTo = info.getVisibleTo();
      StringBuilder visibleToConcatenated = new StringBuilder();
      // Example: visible-to names h1, h2, h3 give "h1, h2, h3"; a single name gives just that
      // name, and a null or empty array leaves the string empty.
      if (ArrayUtils.isNotEmpty(visibleTo)) {
         visibleToConcatenated.append(visibleTo[0].getName());
         
         for (int i = 1; i < visibleTo.length; ++i) {
            visibleToConcatenated.append(CONCATENATOR).append(visibleTo[i].getName());
         }
      }
      
      ConfiguredPlaceholderDatastoreData datastoreData = new ConfiguredPlaceholderDatastoreData(
            info.getKey(),
            MixedUtil.unescapeVimEntityNameSpecialChars(info.getName()),
            visibleToConcatenated.toString(),
            DatastoreOverallStatus.valueOf(info.getStatus())
      );
      
      return datastoreData;
   }

}
