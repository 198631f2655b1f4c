/*
 * Decides whether the 'renameSite' and 'exportLogs' actions are enabled for a site reference, and
 * gives both the same flag. handleImpl compares the site's server GUID with the GUID of the server
 * handling the request. A match resolves at once as available; otherwise the remote site's
 * connection data is fetched, and the flag is true only when that fetch succeeds and reports an
 * authenticated session. buildResult packs the flag into a two-entry list.
 */
package com.vmware.srm.client.sites.actions;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.actions.SrmActionsRequestHandler;
import com.vmware.srm.client.infrastructure.actions.data.ActionAvailabilityData;
import com.vmware.srm.client.infrastructure.actions.data.ActionsRequestData;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.connectivity.utils.ConnectivityUtil;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves 'renameSite' and 'exportLogs' action availability for local or remote site.
 */
public class SiteActionsProvider extends SrmActionsRequestHandler {

   private static final Logger LOGGER = LoggerFactory.getLogger(SiteActionsProvider.class);

   @Override
   protected Promise<DrDataList<ActionAvailabilityData>> handleImpl(
         ActionsRequestData requestData, SrmRequestContext context) {

      MoRefData siMoRef = requestData.getContext();
      LOGGER.trace("Getting availability for actions 'Rename Site' and 'Export Logs' for [{}]",
            siMoRef.getServerGuid());

      // The cast assumes the context's extension server is an SrmServer; matching GUIDs are what
      // mark the site as local, so no connectivity lookup is needed.
      boolean isSiteLocal = ((SrmServer) context.extServer()).guid().equals(siMoRef.getServerGuid());
      if (isSiteLocal) {
         return Promises.resolve(buildResult(siMoRef, true));
      }

      // materialize turns a failed lookup into a result value instead of a rejection, so an
      // unreachable remote site yields disabled actions rather than a failed request.
      return ConnectivityUtil.getSrmConnectedData(siMoRef, (SrmServersView) context.view()).materialize()
            .thenApply(promiseResult -> {
               boolean actionAvailable = promiseResult.isSuccessful()
                     && promiseResult.getResult().isAuthenticated();

               return buildResult(siMoRef, actionAvailable);
            });
   }

   /**
    * Builds result for 'rename site' and 'export logs' actions.
    */
   private DrDataList<ActionAvailabilityData> buildResult(MoRefData siMoRef, boolean actionAvailable) {
      DrDataList<ActionAvailabilityData> actionsList = new DrDataList<>();
      actionsList.add(
            new ActionAvailabilityData(
                  "renameSite",
                  actionAvailable));

      actionsList.add(
            new ActionAvailabilityData(
                  "exportLogs",
                  actionAvailable));

      LOGGER.trace("Availability of action 'Rename Site' is [{}] for [{}]", actionAvailable, siMoRef);
      return actionsList;
   }
}
