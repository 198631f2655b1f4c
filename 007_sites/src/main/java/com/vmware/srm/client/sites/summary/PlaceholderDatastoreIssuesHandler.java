/*
 * Raises a warning when the chosen SRM server has no placeholder datastore configured. handle
 * reads a boolean choosing between the extension server and the paired server, and builds a
 * DrServiceInstance reference from that server's guid. It then fetches the SrmService through
 * TopologyUtil and passes it to getPlaceholderIssue. That method reads the service content,
 * creates a PlaceholderDatastoreManager stub and asks it for its datastores through
 * getPlaceholderDatastores. A null or empty array yields one IssueInfo in the returned list;
 * otherwise the list is empty.
 */
package com.vmware.srm.client.sites.summary;

import com.vmware.dr.client.shared.issues.data.IssueInfo;
import com.vmware.dr.client.shared.issues.data.IssueStatus;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.BooleanDrData;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.sites.SiteL10N;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmPairSetup;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.srm.client.topology.impl.vmomi.ClientUtils;
import com.vmware.vim.binding.dr.PlaceholderDatastoreManager;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DrInputType(BooleanDrData.class)
public class PlaceholderDatastoreIssuesHandler implements SrmRequestHandler {
   private static final Logger LOGGER = LoggerFactory.getLogger(PlaceholderDatastoreIssuesHandler.class);

   @Override
   public Promise<DrDataList<IssueInfo>> handle(DrData input, SrmRequestContext context) {
      // The cast relies on the @DrInputType declaration above; true selects extServer's guid,
      // false selects pairSetup's pairServerGuid.
      boolean isLocal = ((BooleanDrData)input).getValue();

      LOGGER.trace("Get placeholder datastores issues for server with guid: [{}], local: [{}]",
            isLocal ? context.<SrmServer>extServer().guid() : context.<SrmPairSetup>pairSetup().pairServerGuid(),
            isLocal);

      // The guid here is picked with the same rule as in the log line, so the issue and the log
      // name the same server.
      MoRefData siRef = new MoRefData(
            ClientUtils.createMoRef("DrServiceInstance", "DrServiceInstance",
                  isLocal ? context.<SrmServer>extServer().guid() : context.<SrmPairSetup>pairSetup().pairServerGuid()));

      // TopologyUtil receives the negated flag, so a local request passes false.
      return TopologyUtil.getSrmService(context, !isLocal)
            .thenCompose(srmService -> getPlaceholderIssue(srmService, siRef))
            .thenApply(issueInfo -> {
               // A null issue means at least one placeholder datastore exists, and the caller gets
               // an empty list rather than null.
               if (issueInfo == null) {
                  return DrDataList.<IssueInfo>empty();
               }

               DrDataList<IssueInfo> dataList = new DrDataList<>();
               dataList.add(issueInfo);

               return dataList;
            });
   }

   private Promise<IssueInfo> getPlaceholderIssue(SrmService srmService, MoRefData siRef) {
      return srmService.getContent()
            .thenCompose(content -> {
               PlaceholderDatastoreManager manager = srmService.createStub(content.placeholderDatastoreManager);

               return getPlaceholderDatastores(manager)
                     .thenApply(ArrayUtils::isNotEmpty) // If at least one placeholder datastore is configured then there is no issue.
                     .thenApply(isNotPlaceholderListEmpty -> {
                        // ArrayUtils.isNotEmpty is false for both a null and a zero-length array,
                        // so either one produces the warning.
                        if (isNotPlaceholderListEmpty) {
                           return null;
                        } else {
                           // The site name comes from the same content object whose
                           // placeholderDatastoreManager reference was queried, and the status is
                           // always warning.
                           return new IssueInfo(siRef,
                                 content.siteName,
                                 SiteL10N.localize("placeholderDatastores.issue"),
                                 null,
                                 IssueStatus.warning,
                                 "viewPlaceholderDatastores",
                                 SiteL10N.localize("siteIssue.type.site"));
                        }
                     });
            });
   }

   private Promise<PlaceholderDatastoreManager.PlaceholderDatastoreInfo[]> getPlaceholderDatastores(PlaceholderDatastoreManager manager) {
      // Adapts the callback-style stub call to a Promise: the FuturePromise is passed in as the
      // callback and returned, and it completes when the server replies.
      FuturePromise<PlaceholderDatastoreManager.PlaceholderDatastoreInfo[]> futurePromise = new FuturePromise<>();
      manager.getPlaceholderDatastore(futurePromise);
      return futurePromise;
   }
}
