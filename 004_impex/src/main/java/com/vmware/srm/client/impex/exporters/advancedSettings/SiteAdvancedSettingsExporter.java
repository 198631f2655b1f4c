/*
 * Fetches one site's advanced settings from its option manager and wraps them as an
 * IeSiteAdvancedSettings entry. The inherited getConfigurables calls getSingleSiteConfigurables
 * once for each site and joins the two lists. getOptionValues takes the option manager reference
 * and server pair for the chosen side from the shared export context, makes an asynchronous
 * getSetting call, and logs the outcome. getSingleSiteConfigurables then converts the returned
 * OptionValue array.
 */
package com.vmware.srm.client.impex.exporters.advancedSettings;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.impex.configurables.advancedSettings.AdvancedSettingsConverter;
import com.vmware.srm.client.impex.configurables.advancedSettings.IeSiteAdvancedSettings;
import com.vmware.srm.client.impex.exporters.SingleSiteExporter;
import com.vmware.srm.client.impex.tool.ImpexExportSrmContext;
import com.vmware.srm.client.impex.tool.SrmServersDataWrapper;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.vim.binding.dr.OptionManager;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class responsible for retrieving Advanced Settings.
 */
public class SiteAdvancedSettingsExporter extends SingleSiteExporter<IeSiteAdvancedSettings> {

   private static final Logger LOGGER = LoggerFactory.getLogger(SiteAdvancedSettingsExporter.class);

   @Override
   protected Promise<List<IeSiteAdvancedSettings>> getSingleSiteConfigurables(boolean local) {
      // The list always has one element, so the joined export holds two settings entries: one
      // built with local=true and one with local=false.
      return getOptionValues(local)
         .thenApply(
            optionValues -> new IeSiteAdvancedSettings(
               local,
               AdvancedSettingsConverter.fromVmodl(optionValues)))
         .thenApply(Collections::singletonList);
   }

   private Promise<OptionValue[]> getOptionValues(boolean local) {
      SrmServersDataWrapper serversData = ImpexExportSrmContext.getServersDataWrapper();

      // The same flag chooses the reference here and the server service below, so the stub is
      // built on the site that supplied the reference.
      ManagedObjectReference optManagerRef = local
         ? serversData.getLocalContent().optionManager
         : serversData.getRemoteContent().optionManager;
      String serverGuid = optManagerRef.getServerGuid();
      LOGGER.info("Getting advanced settings for server with guid '{}'.", serverGuid);
      OptionManager optManager = local
         ? (OptionManager) serversData.getLocalPair().server().service()
            .createStub(optManagerRef)
         : (OptionManager) serversData.getRemotePair().server().service()
            .createStub(optManagerRef);
      // The FuturePromise is the callback for getSetting and completes with its OptionValue array.
      // onSuccess and onError only add log lines that carry the server guid.
      FuturePromise<OptionValue[]> futurePromise = new FuturePromise<>();
      optManager.getSetting(futurePromise);
      return futurePromise
         .onSuccess(aVoid -> LOGGER.info(
            "Successfully got advanced settings for server with guid '{}'.",
            serverGuid))
         .onError(error -> LOGGER.warn(
            "Failed to get advanced settings for server with guid '{}'.",
            serverGuid,
            error));
   }
}
