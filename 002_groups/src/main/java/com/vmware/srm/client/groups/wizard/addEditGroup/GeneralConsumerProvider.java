package com.vmware.srm.client.groups.wizard.addEditGroup;

import com.vmware.dr.client.shared.providers.SitesNameProvider;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.groups.wizard.addEditGroup.data.BaseGroupInfoData;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.vmomi.Service;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.srm.client.topology.impl.init.Config;
import com.vmware.srm.client.topology.impl.vmomi.ClientUtils;
import com.vmware.vim.binding.dr.ServiceInstanceContent;
import com.vmware.vim.binding.dr.hbrProvider.HmsProxy;
import com.vmware.vim.binding.dr.site.ConnectionErrorInfo;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.constants.dr.SERVICE_INSTANCE;

import java.util.Arrays;
import java.util.function.Consumer;

import org.apache.commons.lang.ArrayUtils;

/**
 * Provides all the generall information consumers that are collected
 * when editing an existing group or building a new one.
 */
class GeneralConsumerProvider {

   /**
    * Consumer that does nothing
    */
   static final Consumer<BaseGroupInfoData> EMPTY_CONSUMER =
         new Consumer<BaseGroupInfoData>() {
            @Override
            public void accept(BaseGroupInfoData spec) {
            }
         };

   /**
    * Returns the names of the local and remote sites
    * where the group's replications are configured.
    * @param moref the group moref
    * @param view the view
    * @return the promise retriving the information
    */
   static Promise<Consumer<BaseGroupInfoData>> getSiteNames(
         ManagedObjectReference moref, SrmServersView view) {
      // The site reference is built from the group's server GUID, so the site names come from the
      // service instance that owns the group.
      ManagedObjectReference siteMoref = ClientUtils.createMoRef(
            "DrServiceInstance", "DrServiceInstance",
            moref.getServerGuid());
      PropertyCollector.FilterSpec siteNamesFilterSpec = PCUtil.createFilterSpec(
            SitesNameProvider.getObjectSpecs(siteMoref),
            SitesNameProvider.getPropertySpecs().toArray(new PropertyCollector.PropertySpec[0]));
      // The names are captured when the query completes, but nothing is written to the spec until
      // the returned consumer is accepted.
      return PCUtil.retrieveProperties(view, siteNamesFilterSpec)
            .thenApply(pcResult -> {
               SitesNameProvider.SitesNamesResult siteNamesData =
                     SitesNameProvider.getResult(pcResult);
               return new Consumer<BaseGroupInfoData>() {
                  @Override
                  public void accept(BaseGroupInfoData spec) {
                     spec.setLocalSiteName(siteNamesData.localSiteName);
                     spec.setRemoteSiteName(siteNamesData.remoteSiteName);
                  }
               };
            });
   }

   /**
    * Returns the site refs of the local and remote sites
    * where the group's replications are configured.
    * @param moref the group moref
    * @param view the view
    * @return the promise retriving the information
    */
   static Promise<Consumer<BaseGroupInfoData>> getSiteRefs(
         ManagedObjectReference moref, SrmServersView view) {
      // The remote lookup (flag true) is started before the local one, so both requests are in
      // flight when thenCombine joins them.
      Promise<ManagedObjectReference> remoteSrmServicePromise = TopologyUtil
            .getSrmService(view, moref, true)
            .thenCompose(Service::getServiceInstance)
            .thenApply(ManagedObject::_getRef);
      return TopologyUtil.getSrmService(view, moref, false)
            .thenCompose(Service::getServiceInstance)
            .thenApply(ManagedObject::_getRef)
            .thenCombine(remoteSrmServicePromise,
                  (localServiceInstanceMoref, remoteServiceInstanceMoref) ->
                        new Consumer<BaseGroupInfoData>() {
                           @Override
                           public void accept(BaseGroupInfoData spec) {
                              // The local site is stored as the local service instance reference,
                              // and the remote site as the remote one.
                              spec.setLocalSite(new MoRefData(
                                    localServiceInstanceMoref));
                              spec.setRemoteSite(new MoRefData(
                                    remoteServiceInstanceMoref));
                           }
                        });
   }


   /**
    * Return HMS info for the local and remote sites.
    * @param view the view
    * @param moref the group moref
    * @return the promise retrieving the information
    */
   static Promise<Consumer<BaseGroupInfoData>> getHmsInfo(
         SrmServersView view, ManagedObjectReference moref) {
      Promise<SrmService> remoteSrmServicePromise = TopologyUtil
            .getSrmService(view, moref, true);
      // HMS info and issues for both sides are read through the local service's content only.
      return TopologyUtil.getSrmService(view, moref, false).thenCombineCompose(
            remoteSrmServicePromise,
            (localSrmService, remoteSrmService) ->
            localSrmService.getContent()
               .thenCompose(content -> getHbrSpecConsumer(view, content))
            );
   }
   /**
    * Rerturn the HMS issues and info consumers for local and remote sites.
    *
    * @param view
    *           the view
    * @param content
    *           the SrmService content
    * @return the promise for the consumers.
    */
   private static Promise<Consumer<BaseGroupInfoData>> getHbrSpecConsumer(
         SrmServersView view, ServiceInstanceContent content) {
      // The search starts at the service instance of content.siteUuid and walks to its site
      // manager and then to remoteSiteList. The result then holds the site manager, which carries
      // the local errors, and the remote site objects, which carry their own errors.
      final ObjectSpecBuilder builder = new ObjectSpecBuilder(
            ClientUtils.createMoRef("DrServiceInstance", "DrServiceInstance",
                  content.siteUuid), true);
      builder.traverseTo(SERVICE_INSTANCE.CONTENT_.SITE_MANAGER)
            .traverseTo("remoteSiteList");
      // These type and property names must match the ones extractErrorFromConnectionError filters
      // and reads by.
      final PropertyCollector.FilterSpec issuesSpec = PCUtil.createFilterSpec(builder.build(),
            PCUtil.createPropertySpec("DrSiteSiteManager",
                  "localConnectionErrors"),
            PCUtil.createPropertySpec("DrSiteRemoteSite",
                  "connectionErrors"));
      final Promise<PcResult> issuesPromise = PCUtil.retrieveProperties(view,
            issuesSpec);
      final ManagedObjectReference hmsProxy = content.hmsProxy;
      // Both hmsServerInfo and remoteHmsServerInfo are read from the same HMS proxy in one
      // request.
      final Promise<PcResult> hmsInfoPromise = PCUtil.retrieveProperties(view,
            hmsProxy,
            "hmsServerInfo", "remoteHmsServerInfo");
      return issuesPromise.thenCombine(hmsInfoPromise,
            (issuesResult, infoResult) -> {
               final HmsProxy.HmsServerInfo localHmsInfo = (HmsProxy.HmsServerInfo)infoResult
                     .getProperty(hmsProxy, "hmsServerInfo");
               final HmsProxy.HmsServerInfoByUuid[] remoteInfo = (HmsProxy.HmsServerInfoByUuid[]) infoResult
                     .getProperty(hmsProxy,
                           "remoteHmsServerInfo");
               final HmsProxy.HmsServerInfo remoteHmsInfo;
               // Only the first remote entry is used. A null or empty array leaves the remote info
               // null.
               if (ArrayUtils.isNotEmpty(remoteInfo)) {
                  remoteHmsInfo = remoteInfo[0].hmsServerInfo;
               } else {
                  remoteHmsInfo = null;
               }
               // The local issue comes from the site manager's localConnectionErrors, and the
               // remote issue from a remote site's connectionErrors.
               final String localHmsIssue = extractErrorFromConnectionError(
                     issuesResult, true);
               final String remoteHmsIssue = extractErrorFromConnectionError(
                     issuesResult, false);
               return createHmsInfoConsumer(localHmsInfo, remoteHmsInfo,
                     localHmsIssue,
                     remoteHmsIssue);
            });
   }

   /**
    * Create a consumer that sets all the HMS issues and info when invoked.
    * @param localHmsInfo the local HMS info
    * @param remoteHmsInfo the remote HMS info
    * @param localHmsIssue the local HMS issue description
    * @param remoteHmsIssue the remote HMS issue description
    * @return the consumer
    */
   private static Consumer<BaseGroupInfoData> createHmsInfoConsumer(
         final HmsProxy.HmsServerInfo localHmsInfo,
         final HmsProxy.HmsServerInfo remoteHmsInfo, final String localHmsIssue,
         final String remoteHmsIssue) {
      return new Consumer<BaseGroupInfoData>() {
         @Override
         public void accept(BaseGroupInfoData spec) {
            spec.setLocalHmsInfo(localHmsInfo);
            spec.setRemoteHmsInfo(remoteHmsInfo);
            spec.setLocalHmsIssue(localHmsIssue);
            spec.setRemoteHmsIssue(remoteHmsIssue);
         }
      };
   }

   /**
    * Extract the HMS connection error from the property collector result.
    * @param pcResult the property collector result
    * @param isLocal whether the connection error is for the local or remote site
    * @return the error if any
    */
   private static String extractErrorFromConnectionError(PcResult pcResult,
         boolean isLocal) {
      // Only the first object of the wanted type in the result is read. With several remote sites,
      // errors from the others are not reported.
      ConnectionErrorInfo[] infos;
      if (isLocal) {
         infos = pcResult.getMoRefs().stream()
               .filter(ref -> "DrSiteSiteManager".equals(ref.getType()))
               .findFirst()
               .map(ref -> (ConnectionErrorInfo[])pcResult.getProperty(ref, "localConnectionErrors"))
               .orElse(null);
      } else {
         infos = pcResult.getMoRefs().stream()
               .filter(ref -> "DrSiteRemoteSite".equals(ref.getType()))
               .findFirst()
               .map(ref -> (ConnectionErrorInfo[])pcResult.getProperty(ref, "connectionErrors"))
               .orElse(null);
      }
      // Null here means no object of that type was found, or its error property was empty.
      if (infos == null) {
         return null;
      }
      // Only errors whose serviceType equals the configured HMS service type count, and only the
      // first of them. Errors for other services are ignored.
      final Exception error = Arrays
            .stream(infos)
            .filter(issue -> Config.get().getHmsServiceType()
                  .equals(issue.serviceType))
            .findFirst()
            .map(issue -> issue.error).orElse(null);
      // With no matching error the issue is null, and the consumer sets a null issue on the spec.
      if (error == null) {
         return null;
      }
      return error.getLocalizedMessage();
   }
}
