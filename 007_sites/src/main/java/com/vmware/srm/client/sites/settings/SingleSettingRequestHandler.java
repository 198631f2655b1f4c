/*
 * Looks up one advanced setting of an SRM server by key and returns it in an AdvancedSettingData.
 * The request's moRef and setting name are validated first. The server is then found through the
 * view by the moRef's server GUID, and a chain of promises fetches the service content, builds an
 * OptionManager stub, reads all option values and picks the one whose key matches. The handler
 * keeps no state between calls, and each step runs only after the one before it resolves.
 */
package com.vmware.srm.client.sites.settings;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.sites.settings.data.AdvancedSettingData;
import com.vmware.srm.client.sites.settings.data.AdvancedSettingRequestData;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.OptionManager;
import com.vmware.vim.binding.vim.option.OptionValue;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler class for AdvancedSettingRequestData.
 */
@DrInputType(AdvancedSettingRequestData.class)
public class SingleSettingRequestHandler implements SrmRequestHandler {

   private static final Logger LOGGER =
         LoggerFactory.getLogger(SingleSettingRequestHandler.class);

   @Override
   public Promise<DrData> handle(DrData input, SrmRequestContext context) {

      // The cast runs before the null check. A request of another type fails here with
      // ClassCastException, while a null input passes the cast and is then rejected by Validate
      // with IllegalArgumentException.
      AdvancedSettingRequestData requestData = (AdvancedSettingRequestData) input;
      Validate.notNull(requestData, "requestData");

      MoRefData moRef = requestData.getMoRef();
      Validate.notNull(moRef, "moRef");
      // Validate.notEmpty rejects both a null and an empty name, so the key compared in the loop
      // below is never null.
      Validate.notEmpty(requestData.getRequestedSetting(), "requestedSetting");

      LOGGER.trace("Get advanced settings for server with guid: [{}], setting: {}",
            moRef.getServerGuid(), requestData.getRequestedSetting());

      SrmServersView view = (SrmServersView) context.view();
      Promise<SrmServer> srmPromise = view.getSrmBy(moRef.getServerGuid());

      return srmPromise.thenCompose(srm -> {
         SrmService srmService = (SrmService) srm.service();
         return srmService.getContent().thenCompose(content -> {
            OptionManager optManager =
                  (OptionManager) srmService.createStub(content.getOptionManager());
            // getSetting is handed the FuturePromise instead of returning a value, and the option
            // array is read from that promise in the next step.
            FuturePromise<OptionValue[]> optionValuePromise = new FuturePromise<>();
            optManager.getSetting(optionValuePromise);

            Promise<Object> valuePromise = optionValuePromise.thenApply(settings -> {
               Object result = null;
               // A null array counts as empty. The first option whose key equals the requested
               // name wins. If none matches, the value stays null and is still returned: asking
               // for a key the server does not list yields an AdvancedSettingData with a null
               // value, not a failure.
               for (OptionValue setting : settings == null ? new OptionValue[0] : settings) {
                  if (requestData.getRequestedSetting().equals(setting.key)) {
                     result = setting.value;
                     break;
                  }
               }
               return result;
            });

            return valuePromise.thenCompose(value -> createSingleSettingResult(requestData, value));
         });
      });
   }

   private Promise<DrData> createSingleSettingResult(final AdvancedSettingRequestData requestData,
         final Object settingValue) {
      AdvancedSettingData result = new AdvancedSettingData();
      result.setMoRef(requestData.getMoRef());
      result.setRequestedSetting(requestData.getRequestedSetting());
      result.setSettingValue(settingValue);

      LOGGER.trace("Server guid: [{}], setting: {}, value: {}.", result.getMoRef().getServerGuid(),
            result.getRequestedSetting(), result.getSettingValue());

      return Promises.resolve(result);
   }
}
