/*
 * Collects the issues shown on a paired site's summary into one DrDataList. handleInt starts six
 * sources, each as a stream, and then merges them and concatenates their lists. The sources are:
 * SRM issues for the given server; local VR outgoing, incoming and site issues; peer VR site
 * issues; and certificate issues of both the local and the peer vCenter. The VR and vCenter
 * sources turn a failed dispatch into an empty list. SRM results are read one request at a time,
 * and failed requests are skipped. Site-level SRM issues that have no entity name are labelled
 * with the name of the vCenter they belong to.
 */
package com.vmware.srm.client.sites.summary;

import com.vmware.dr.client.shared.issues.SummaryIssuesDataHandler;
import com.vmware.dr.client.shared.issues.data.IssueInfo;
import com.vmware.dr.client.shared.issues.data.SiteIssuesData;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.PromiseResult;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.srm.client.infrastructure.authentication.AuthenticationUtils;
import com.vmware.srm.client.infrastructure.commonData.BooleanDrData;
import com.vmware.srm.client.infrastructure.commonData.StringDrData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.context.FreeRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.sites.summary.data.PairSummarySiteIssuesRequestData;
import com.vmware.srm.client.topology.client.view.availability.PairSetup;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Request handler for site issues pair data, when the "from" site is part of pair and
 * both sites need to be displayed.
 */
@DrInputType(PairSummarySiteIssuesRequestData.class)
public class PairSummaryIssuesDataHandler extends SummaryIssuesDataHandler {

   @Override
   public Promise<DrDataList<IssueInfo>> handleInt(DrData input, FreeRequestContext context) {
      PairSummarySiteIssuesRequestData requestData = (PairSummarySiteIssuesRequestData) input;
      String vcGuid = requestData.getVcGuid();
      String pairVcGuid = requestData.getPeerVcGuid();
      String srmServerGuid = requestData.getSrmGuid();

      // Yields nothing when the request carries no SRM GUID.
      Stream<DrDataList<IssueInfo>> srmIssues = getAllSrmIssues(context, srmServerGuid);
      // local VR
      Stream<DrDataList<IssueInfo>> hmsOutgoingIssues = getHmsIssues(context, "getVrOutgoingIssues",
            true);
      // The boolean argument selects the site: true for the local site and false for the peer
      // site. The SRM dispatches in getSrmIssues use the same flag.
      Stream<DrDataList<IssueInfo>> hmsIncomingIssues = getHmsIssues(context, "getVrIncomingIssues",
            true);
      Stream<DrDataList<IssueInfo>> localHmsSiteIssues = getHmsIssues(context, "getVrSiteIssues",
            true);
      // peer VR
      Stream<DrDataList<IssueInfo>> peerHmsSiteIssues = getHmsIssues(context, "getVrSiteIssues",
            false);
      // local VC and peer VC
      Stream<DrDataList<IssueInfo>> vcCertificateIssues =
            getLocalAndPeerVcIssues(context, vcGuid, pairVcGuid, "getVcCertificateIssues");

      // The seed list is mutated and returned at each step. The result is one flat list, with each
      // source's issues appended as the merged stream delivers them. A source that yields nothing
      // adds nothing.
      return srmIssues.merge(hmsOutgoingIssues, hmsIncomingIssues, localHmsSiteIssues,
            peerHmsSiteIssues, vcCertificateIssues)
            .reduce(new DrDataList<IssueInfo>(), (allIssues, issues) -> {
               allIssues.addAll(issues);
               return allIssues;
            });
   }

   /**
    * Runs the same handler for the local and the peer vCenter GUID and merges both results. The
    * login check is done for each side on its own.
    */
   private Stream<DrDataList<IssueInfo>> getLocalAndPeerVcIssues(FreeRequestContext context,
         String vcGuid, String peerVcGuid, String handler) {

      Stream<DrDataList<IssueInfo>> localVcIssues = getVcIssues(context, vcGuid, handler);
      Stream<DrDataList<IssueInfo>> peerVcIssues = getVcIssues(context, peerVcGuid, handler);
      return localVcIssues.merge(peerVcIssues);
   }

   private Stream<DrDataList<IssueInfo>> getVcIssues(FreeRequestContext context, String vcGuid,
         String handler) {
      StringDrData vcGuidData = new StringDrData(vcGuid);
      // A vCenter that is not authenticated contributes an empty list, and the handler is not
      // dispatched for it.
      return AuthenticationUtils.checkLoginRequired(context, vcGuid)
            .thenCompose(siteAuthenticatedData -> {
               if (!siteAuthenticatedData.isAuthenticated()) {
                  return Promises.resolve(DrDataList.<IssueInfo>empty());
               }
               Promise<DrDataList<IssueInfo>> vcIssuesPromise = context.dispatch(handler, vcGuidData);
               // materialize turns a failed dispatch into a result object, so an error becomes an
               // empty list instead of a failure in the merged stream.
               return vcIssuesPromise.materialize().thenApply(promiseResult -> {
                  if (promiseResult.isSuccessful()) {
                     return promiseResult.getResult();
                  } else {
                     return DrDataList.<IssueInfo>empty();
                  }
               });
            })
            .toStream();
   }

   private Stream<DrDataList<IssueInfo>> getAllSrmIssues(final FreeRequestContext context,
         final String srmServerGuid) {
      // A null GUID means there is no SRM server to ask, so the stream is empty and the reduce in
      // handleInt receives nothing from it.
      if (srmServerGuid == null) {
         return Streams.empty();
      }

      SrmServersView view = (SrmServersView) context.view();
      return view.getSrmBy(srmServerGuid)
            .thenCompose(srmServer -> getSrmIssues(context, srmServer))
            .toStream();
   }

   private Stream<DrDataList<IssueInfo>> getHmsIssues(FreeRequestContext context, String handler,
         boolean isLocalSite) {

      BooleanDrData localSite = new BooleanDrData(isLocalSite);
      // As in getVcIssues, a failed handler yields an empty list.
      Promise<DrDataList<IssueInfo>> hmsIssuesPromise = context.dispatch(handler, localSite);
      return hmsIssuesPromise.materialize().thenApply(promiseResult -> {
         if (promiseResult.isSuccessful()) {
            return promiseResult.getResult();
         } else {
            return DrDataList.<IssueInfo>empty();
         }
      }).toStream();
   }

   // get srm issues and set vc name on site issues without entity name
   private Promise<DrDataList<IssueInfo>> getSrmIssues(FreeRequestContext context,
         SrmServer srmServer) {
      // Both vCenter names are fetched alongside the issue requests. The pair name comes from the
      // server's pair setup.
      Promise<String> localVcNamePromise = srmServer.vc().getName();
      Promise<String> pairVcNamePromise = srmServer.getPair().thenApply(PairSetup::pairVcName);

      BooleanDrData localSite = new BooleanDrData(true);
      BooleanDrData pairSite = new BooleanDrData(false);

      Promise<SiteIssuesData> issuesSitePromise = context.dispatch("getSrmSiteIssues", localSite);
      Promise<SiteIssuesData> issuesPairSitePromise = context.dispatch("getSrmSiteIssues", pairSite);
      Promise<DrDataList<IssueInfo>> groupIssuesPromise = context.dispatch("getProtectionGroupIssues", localSite);
      Promise<DrDataList<IssueInfo>> planIssuesPromise = context.dispatch("getRecoveryPlanIssues", localSite);
      Promise<DrDataList<IssueInfo>> storageManagerSraIssuesPromise =
            context.dispatch("getStorageManagerSraIssues", localSite);
      Promise<DrDataList<IssueInfo>> pairSraIssuesPromise =
            context.dispatch("getStorageManagerSraIssues", pairSite);
      Promise<DrDataList<IssueInfo>> placeholderIssuesPromise =
            context.dispatch("getPlaceholderDatastoreIssues", localSite);
      Promise<DrDataList<IssueInfo>> pairPlaceholderIssuesPromise =
            context.dispatch("getPlaceholderDatastoreIssues", pairSite);

      // All ten requests are started together. Their results are read one by one through
      // resultAccessor and checked with isSuccessful, so each failed request is skipped and does
      // not affect the others.
      Promise[] promises = new Promise[] {
            localVcNamePromise, pairVcNamePromise, issuesSitePromise, issuesPairSitePromise,
            groupIssuesPromise, planIssuesPromise, storageManagerSraIssuesPromise,
            pairSraIssuesPromise, placeholderIssuesPromise, pairPlaceholderIssuesPromise};
      return Promises.allWithException(promises).thenApply(resultAccessor -> {
         PromiseResult<String> localVcNameResult = resultAccessor.getResult(localVcNamePromise);
         // A failed name lookup leaves the empty string, and site issues that lack an entity name
         // are then given that empty name.
         String localVcName = "";
         if (localVcNameResult.isSuccessful()) {
            localVcName = localVcNameResult.getResult();
         }

         PromiseResult<String> pairVcNameResult = resultAccessor.getResult(pairVcNamePromise);
         String pairVcName = "";
         if (pairVcNameResult.isSuccessful()) {
            pairVcName = pairVcNameResult.getResult();
         }

         PromiseResult<SiteIssuesData> siteIssuesDataResult =
               resultAccessor.getResult(issuesSitePromise);
         PromiseResult<SiteIssuesData> pairSiteIssuesDataResult =
               resultAccessor.getResult(issuesPairSitePromise);

         // Order of the result: local site issues, pair site issues, protection group issues,
         // recovery plan issues, local then pair SRA issues, and local then pair placeholder
         // datastore issues.
         DrDataList<IssueInfo> resultDataList = new DrDataList<>();

         extractSiteIssues(siteIssuesDataResult, localVcName, resultDataList);
         extractSiteIssues(pairSiteIssuesDataResult, pairVcName, resultDataList);

         addIssuesToResult(resultAccessor.getResult(groupIssuesPromise), resultDataList);
         addIssuesToResult(resultAccessor.getResult(planIssuesPromise), resultDataList);
         addIssuesToResult(resultAccessor.getResult(storageManagerSraIssuesPromise),
               resultDataList);
         addIssuesToResult(resultAccessor.getResult(pairSraIssuesPromise), resultDataList);
         addIssuesToResult(resultAccessor.getResult(placeholderIssuesPromise), resultDataList);
         addIssuesToResult(resultAccessor.getResult(pairPlaceholderIssuesPromise), resultDataList);

         return resultDataList;
      });
   }

   /**
    * Adds client connection, SRM server connection and SRM certificate issues, skipping any null
    * array. Nothing is added when the request failed.
    */
   private void extractSiteIssues(PromiseResult<SiteIssuesData> siteIssuesDataResult,
         String vcName, List<IssueInfo> resultDataList) {
      if (siteIssuesDataResult.isSuccessful()) {
         SiteIssuesData siteIssuesData = siteIssuesDataResult.getResult();
         if (siteIssuesData.getClientConnectionErrors() != null) {
            resultDataList.addAll(addVcNameToIssues(siteIssuesData.getClientConnectionErrors(),
                  vcName));
         }
         if (siteIssuesData.getSrmServerConnectionErrors() != null) {
            resultDataList.addAll(addVcNameToIssues(siteIssuesData.getSrmServerConnectionErrors(),
                  vcName));
         }
         if (siteIssuesData.getSrmCertificateIssues() != null) {
            resultDataList.addAll(addVcNameToIssues(siteIssuesData.getSrmCertificateIssues(),
                  vcName));
         }
      }
   }

   /**
    * Changes the given IssueInfo objects in place. Only issues with an empty entity name get
    * vcName. For example, a pair-site certificate issue with name "" becomes labelled with the
    * pair vCenter name, while issues that already have a name pass through unchanged.
    */
   private List<IssueInfo> addVcNameToIssues(IssueInfo[] issueInfos, String vcName) {
      return Arrays.stream(issueInfos)
            .map(issue -> {
               if (issue.getEntityName().isEmpty()) {
                  issue.setEntityName(vcName);
               }
               return issue;
            })
            .collect(Collectors.toList());
   }

   /**
    * A failed request adds nothing.
    */
   private void addIssuesToResult(PromiseResult<DrDataList<IssueInfo>> issuesPromiseResult,
         List<IssueInfo> resultDataList) {
      if (issuesPromiseResult.isSuccessful()) {
         resultDataList.addAll(issuesPromiseResult.getResult());
      }
   }
}
