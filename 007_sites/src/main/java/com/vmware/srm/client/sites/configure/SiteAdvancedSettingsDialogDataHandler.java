/*
 * Builds the data for the advanced-settings dialog: the display name of the selected server
 * together with that server's settings for the requested category. The settings come from
 * dispatching the same input to "getSiteAdvancedSettings" through the request context.
 */
package com.vmware.srm.client.sites.configure;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.sites.configure.data.SiteAdvancedSetting;
import com.vmware.srm.client.sites.configure.data.SiteAdvancedSettingsCategoryData;
import com.vmware.srm.client.sites.configure.data.SiteAdvancedSettingsDialogData;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DrInputType(SiteAdvancedSettingsCategoryData.class)
public class SiteAdvancedSettingsDialogDataHandler implements SrmRequestHandler {
   private static final Logger LOGGER = LoggerFactory
         .getLogger(SiteAdvancedSettingsDialogDataHandler.class);

   @Override
   public Promise<SiteAdvancedSettingsDialogData> handle(
         DrData input,
         SrmRequestContext context) {
      SiteAdvancedSettingsCategoryData data =
            (SiteAdvancedSettingsCategoryData) input;

      LOGGER.trace(
            "Get advanced settings dialog data for server with guid : [{}], category: [{}], local: [{}]",
            ((SrmServer) context.extServer()).guid(), data.getCategory(),
            data.isLocal());

      // The settings are fetched through the request pipeline by name, reusing the same category
      // and local flag; the generic type on the left fixes what the result is used as.
      Promise<DrDataList<SiteAdvancedSetting>> settingsPromise = context
            .dispatch("getSiteAdvancedSettings", data);

      // The name lookup and the dispatched settings request proceed independently; thenCombine
      // hands (name, settings), in that order, to the dialog data constructor.
      return TopologyUtil.getSrmServer(context, !data.isLocal())
            .thenCompose(SrmServer::getName).thenCombine(settingsPromise,
                  SiteAdvancedSettingsDialogData::new);
   }
}
