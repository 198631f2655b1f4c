/*
 * Fills a SiteData with details gathered from an SRM server and its vCenter. getSiteInfoData
 * creates five promises up front, and each helper turns its server reply into a Consumer that
 * writes fields into SiteData. The client-status consumer is applied first; the other four are
 * then folded over the same SiteData instance. If that combined result is unsuccessful, the error
 * is checked for missing permission with the view and wrapped in a localized DrFault set on the
 * SiteData, and the SiteData is still returned. The helpers share no state other than the SiteData
 * their consumers mutate.
 */
package com.vmware.srm.client.sites.summary;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.srm.client.infrastructure.exceptions.ExceptionUtil;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrFault;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrFaultImpl;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.sites.SiteL10N;
import com.vmware.srm.client.sites.summary.data.ConnectionStatus;
import com.vmware.srm.client.sites.summary.data.ServerPairStatus;
import com.vmware.srm.client.sites.summary.data.SiteData;
import com.vmware.srm.client.sites.summary.data.SrmOsType;
import com.vmware.srm.client.topology.client.view.Server;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.srm.client.topology.client.vmomi.vc.VcService;
import com.vmware.vim.binding.dr.KeyValuePair;
import com.vmware.vim.binding.dr.ServiceInstanceContent;
import com.vmware.vim.binding.dr.UserSession;
import com.vmware.vim.binding.dr.site.ConnectionSpec;
import com.vmware.vim.binding.dr.site.SiteManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.constants.dr.SERVICE_INSTANCE;

import java.util.Arrays;
import java.util.function.Consumer;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SiteInfoProvider {
   private static final Logger LOGGER = LoggerFactory.getLogger(SiteInfoProvider.class);

   /**
    * Used as the PSC port when the local connection spec carries no port.
    */
   private static final int DEFAULT_PSC_PORT = 443;

   /**
    * The key must match exactly, while the OS values are compared ignoring case.
    */
   private static final String OS_CAPABILITY_KEY = "os";
   private static final String OS_CAPABILITY_WINDOWS_VALUE = "WINDOWS";
   private static final String OS_CAPABILITY_LINUX_VALUE = "LINUX";

   public static Promise<SiteData> getSiteInfoData(SiteData siteData, SrmServer srmServer, SrmServersView view) {

      // All five promises are created before any of them is chained, so none of the requests waits
      // for another to be started.
      Promise<Consumer<SiteData>> clientStatusConsumer = getClientStatus(srmServer);
      Promise<Consumer<SiteData>> siContentConsumer = getServiceInstanceContentInfo(srmServer);
      Promise<Consumer<SiteData>> pscAddressConsumer = getPscAddress(srmServer);
      Promise<Consumer<SiteData>> usernameAndPairStatusConsumer = getUsernameAndPairStatus(srmServer, view);
      Promise<Consumer<SiteData>> vcVersionAndBuildConsumer = getVcVersionAndBuild(srmServer);

      return clientStatusConsumer
            .thenCompose(clientStatusResult -> {
               // Client status is written before the other consumers run, so it is already set
               // even if a later step fails.
               clientStatusResult.accept(siteData);

               // The accumulator returns the same instance it was given, so the seed siteData is
               // the object every consumer writes into and the one returned.
               return Streams.from(siContentConsumer, pscAddressConsumer, usernameAndPairStatusConsumer, vcVersionAndBuildConsumer)
                     .reduce(siteData, (data, consumer) -> {
                        consumer.accept(data);
                        return data;
                     })
                     .materialize()
                     .thenCompose(siteInfoResult -> {
                        if (siteInfoResult.isSuccessful()) {
                           return Promises.resolve(siteInfoResult.getResult());
                        } else {
                           // The DrFault wraps the exception produced by
                           // ExceptionUtil.checkNoPermission, not the raw error, and consumers
                           // that already ran keep the fields they wrote.
                           return ExceptionUtil.checkNoPermission(siteInfoResult.getError(), view)
                                 .thenApply(exception -> {
                                    DrFault error = DrFaultImpl.from(SiteL10N.localize("site.summary.error"), exception);

                                    siteData.setError(error);

                                    LOGGER.warn("Site error occurred!", exception);

                                    return siteData;
                                 });
                        }
                     });
            });
   }

   private static Promise<Consumer<SiteData>> getClientStatus(SrmServer srmServer) {
      return srmServer.getStatus().thenApply(statusResult -> {
         return data -> {
            // Only Server.Status.ok counts as Connected; every other status, including null,
            // becomes NotConnectedToSrm.
            if (Server.Status.ok == statusResult) {
               data.setClientConnectionStatus(ConnectionStatus.Connected);
            } else {
               data.setClientConnectionStatus(ConnectionStatus.NotConnectedToSrm);
            }
         };
      });
   }

   private static Promise<Consumer<SiteData>> getServiceInstanceContentInfo(SrmServer srmServer) {
      Promise<ServiceInstanceContent> contentPromise = ((SrmService) srmServer.service()).getContent();
      Promise<String> namePromise = srmServer.getName();

      // The consumer is built only after both the content and the server name have arrived.
      return contentPromise.thenCombine(namePromise,
            (content, name) -> {
               return data -> {
                  data.setName(name);
                  data.setExtensionKey(content.getExtensionKey());
                  data.setServerBuild(content.getAbout().getBuild());
                  data.setServerVersion(content.getAbout().getVersion());

                  KeyValuePair[] capabilities = content.getCapability();

                  // A null or empty capability array sets Unknown and returns early, before the
                  // stream is built.
                  if (ArrayUtils.isEmpty(capabilities)) {
                     data.setSrmOsType(SrmOsType.Unknown);
                     return;
                  }

                  // Only the first capability whose key is "os" is used. For example, "linux" maps
                  // to Linux, "Solaris" or a null value maps to Unknown, and no "os" key at all
                  // also gives Unknown.
                  SrmOsType srmOsType = Arrays.stream(capabilities)
                        .filter(capability -> OS_CAPABILITY_KEY.equals(capability.key))
                        .map(capability -> {
                           String osType = (String) capability.getValue();

                           if (OS_CAPABILITY_WINDOWS_VALUE.equalsIgnoreCase(osType)) {
                              return SrmOsType.Windows;
                           } else if (OS_CAPABILITY_LINUX_VALUE.equalsIgnoreCase(osType)) {
                              return SrmOsType.Linux;
                           } else {
                              return SrmOsType.Unknown;
                           }
                        })
                        .findFirst()
                        .orElse(SrmOsType.Unknown);

                  data.setSrmOsType(srmOsType);
               };
            });
   }

   private static Promise<Consumer<SiteData>> getPscAddress(SrmServer srmServer) {
      SrmService service = ((SrmService) srmServer.service());

      // The site manager stub is built from the reference in the service content, and its local
      // connection spec is fetched through a FuturePromise used as the callback.
      Promise<ConnectionSpec> connectionSpecPromise = service.getContent().thenCompose(content -> {
         ManagedObjectReference siteManagerMoRef = content.getSiteManager();
         SiteManager siteManager = service.createStub(siteManagerMoRef);
         FuturePromise<ConnectionSpec> future = new FuturePromise<>();
         siteManager.getLocalConnectionSpec(future);
         return future;
      });

      return connectionSpecPromise.thenApply(spec -> {
         return data -> {
            data.setPscHost(spec.address);
            Integer port = spec.getPort();
            // A spec port of 7444 is kept as is, while a missing port becomes 443.
            if (port == null) {
               port = DEFAULT_PSC_PORT;
            }
            data.setPscPort(port);
         };
      });
   }

   private static Promise<Consumer<SiteData>> getUsernameAndPairStatus(SrmServer srmServer, SrmServersView view) {

      // A single property collector query starts at the SRM service instance, so the username and
      // the pairing state come back in one PcResult.
      Promise<PcResult> userSessionAndPairStatusPromise = ((SrmService) srmServer.service()).getServiceInstance().thenCompose(srmServiceInstance -> {

         ManagedObjectReference srmRef = srmServiceInstance._getRef();

         ObjectSpecBuilder builder = new ObjectSpecBuilder(srmRef, true);
         // From the service instance the query reaches the session manager, then the site manager
         // and on to its remoteSiteList; it collects currentSession from DrSessionManager and
         // connected from DrSiteRemoteSite.
         builder.traverseTo(SERVICE_INSTANCE.CONTENT_.SESSION_MANAGER);
         builder.traverseTo(SERVICE_INSTANCE.CONTENT_.SITE_MANAGER, true)
               .traverseTo("remoteSiteList");

         PropertyCollector.FilterSpec fs = PCUtil.createFilterSpec(
               builder.build(),
               new PropertyCollector.PropertySpec[] {
                     PCUtil.createPropertySpec("DrSessionManager", new String[] { "currentSession" }),
                     PCUtil.createPropertySpec("DrSiteRemoteSite", new String[] { "connected" })
               });

         return PCUtil.retrieveProperties(view, new PropertyCollector.FilterSpec[] { fs });
      });

      return userSessionAndPairStatusPromise.thenApply(pcResult -> {
         // Without the properties the pairing status can't be determined.
         Exception error = pcResult.getErrorForGuid(srmServer.guid());
         if (error != null) {
            // On an error only the pairing status is set, to Unknown, and the username is left
            // untouched.
            return data -> {
               data.setPairingStatus(ServerPairStatus.Unknown);
            };
         }

         // The username comes from the first DrSessionManager reference, or is an empty string
         // when there is none.
         String username = pcResult.getMoRefs().stream()
               .filter(moref -> "DrSessionManager".equals(moref.getType()))
               .map(moref -> (UserSession) pcResult.getProperty(moref, "currentSession"))
               .map(UserSession::getUserName)
               .findFirst()
               .orElse("");

         // Only the first remote site decides: connected true gives Connected, false gives
         // NotConnected, and no remote site at all gives NotPaired.
         ServerPairStatus pairStatus = pcResult.getMoRefs().stream()
               .filter(moref -> "DrSiteRemoteSite".equals(moref.getType()))
               .map(moref -> (Boolean) pcResult.getProperty(moref, "connected"))
               .map(connected -> connected ? ServerPairStatus.Connected : ServerPairStatus.NotConnected)
               .findFirst()
               .orElse(ServerPairStatus.NotPaired);

         return data -> {
            data.setPairingStatus(pairStatus);
            data.setUsername(username);
         };
      });
   }

   private static Promise<Consumer<SiteData>> getVcVersionAndBuild(SrmServer srmServer) {
      // The version and build come from the content of the vCenter paired with this SRM server,
      // not from SRM itself.
      return ((VcService) srmServer.vc().service()).getContent().thenApply(content -> {
         return data -> {
            data.setVcVersion(content.about.version);
            data.setVcBuildNumber(content.about.build);
         };
      });
   }
}
