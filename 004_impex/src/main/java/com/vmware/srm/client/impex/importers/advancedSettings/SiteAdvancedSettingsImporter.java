/*
 * Imports advanced settings onto both the local and the remote SRM server. create starts one
 * update per side. updateSettings converts that side's settings into option values, takes that
 * side's server and option manager from the shared import context, and calls updateValues
 * asynchronously. An empty conversion skips the server call and resolves at once. A failure is
 * logged and recorded as a localized error in the import context.
 */
package com.vmware.srm.client.impex.importers.advancedSettings;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.impex.configurables.advancedSettings.AdvancedSettingsConverter;
import com.vmware.srm.client.impex.tool.ImpexImportSrmContext;
import com.vmware.srm.client.impex.tool.SrmServersDataWrapper;
import com.vmware.srm.client.impex.utils.ImpexL10N;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.vim.binding.dr.OptionManager;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SiteAdvancedSettingsImporter {
   private static final Logger LOGGER = LoggerFactory.getLogger(SiteAdvancedSettingsImporter.class);

   public Promise<Void> create() {
      // Both updates are started before either finishes, and their two void results are merged
      // into one promise that yields null.
      return updateSettings(/* isLocal */true).thenCombine(updateSettings(/* isLocal */false),
            (aVoid1, aVoid2) -> null);
   }

   private Promise<Void> updateSettings(boolean isLocal) {
      OptionValue[] optionValues = AdvancedSettingsConverter.toVmodl(isLocal);
      SrmServersDataWrapper serversData = ImpexImportSrmContext.get().getServersDataWrapper();
      SrmServer srmServer = isLocal ? serversData.getLocalPair().server() : serversData.getRemotePair().server();
      String guid = srmServer.guid();
      // ArrayUtils.isEmpty treats null and a zero-length array alike, so either one skips the
      // server call.
      if (ArrayUtils.isEmpty(optionValues)) {
         LOGGER.info("No advanced settings to import for server with guid '{}'.", guid);
         return Promises.resolve(null);
      }
      ManagedObjectReference optionManagerRef =
            isLocal ? serversData.getLocalContent().optionManager : serversData.getRemoteContent().optionManager;
      // The stub is bound to the chosen side's service and that same side's option manager
      // reference, so local values are never sent to the remote manager.
      OptionManager optManager = (OptionManager) srmServer.service().createStub(optionManagerRef);

      LOGGER.info("Started advanced settings import for server with guid '{}'.", guid);
      FuturePromise<Void> futurePromise = new FuturePromise<>();
      optManager.updateValues(optionValues, futurePromise);
      return futurePromise
            .onSuccess(aVoid -> LOGGER.info("Successfully imported advanced settings for server with guid '{}'.", guid))
            .onError(error -> {
               // Adding the error to the context keeps it for the import results, besides the log
               // line.
               String message = ImpexL10N.localize("advancedSettings", guid);
               LOGGER.warn(message, error);
               ImpexImportSrmContext.get().addError(message, error);
            });
   }

}
