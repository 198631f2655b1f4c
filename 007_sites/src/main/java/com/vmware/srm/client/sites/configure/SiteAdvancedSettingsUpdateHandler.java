/*
 * Writes advanced-setting updates to the local or paired server. It resolves the SrmService and
 * its content, creates an OptionManager stub, and converts the update entries into an OptionValue
 * array. Numbers for Long-typed settings are first converted to long: Integer values are widened
 * and BigInteger values are clamped into range. The result is DrData.EMPTY, produced only once the
 * server's updateValues call has finished.
 */
package com.vmware.srm.client.sites.configure;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.sites.configure.data.SiteAdvancedSettingType;
import com.vmware.srm.client.sites.configure.data.SiteAdvancedSettingUpdate;
import com.vmware.srm.client.sites.configure.data.SiteAdvancedSettingsDataUpdate;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.vmomi.Service;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.OptionManager;
import com.vmware.vim.binding.dr.ServiceInstanceContent;
import com.vmware.vim.binding.vim.option.OptionValue;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DrInputType(SiteAdvancedSettingsDataUpdate.class)
public class SiteAdvancedSettingsUpdateHandler implements SrmRequestHandler {
   private static final Logger LOGGER =
         LoggerFactory.getLogger(SiteAdvancedSettingsUpdateHandler.class);

   @Override
   public Promise<? extends DrData> handle(
         DrData input,
         SrmRequestContext context) {
      SiteAdvancedSettingsDataUpdate data =
            (SiteAdvancedSettingsDataUpdate) input;

      // The logged GUID is the extension server's whichever side is being updated.
      LOGGER.trace("Update advanced settings for server with guid : [{}], local: [{}].",
            ((SrmServer) context.extServer()).guid(), data.isLocal());

      Promise<SrmService> srmServicePromise =
            TopologyUtil.getSrmService(context, !data.isLocal());
      Promise<ServiceInstanceContent> contentPromise =
            srmServicePromise.thenCompose(Service::getContent);

      return srmServicePromise.thenCombineCompose(contentPromise,
            (service, content) -> {
               OptionManager optManager =
                     service.createStub(content.getOptionManager());

               // This Void promise is the callback for updateValues and is what the caller waits
               // on.
               FuturePromise<Void> futurePromise = new FuturePromise<>();
               optManager
                     .updateValues(getParsedOptionValues(data.getSiteAdvancedSettingsUpdateSettings()),
                           futurePromise);
               return futurePromise.thenApply(unused -> DrData.EMPTY);
            });
   }

   /**
    * setValue is called on the OptionValue taken from each update entry, and that same object is
    * what goes into the result array.
    */
   private OptionValue[] getParsedOptionValues(SiteAdvancedSettingUpdate[] siteAdvancedUpdateSettings) {
      List<OptionValue> optionValues = new ArrayList<>();

      // An empty update array yields a zero-length OptionValue array, which is still sent to
      // updateValues.
      for (SiteAdvancedSettingUpdate setting : siteAdvancedUpdateSettings) {
         OptionValue optionValue = setting.getValue();
         SiteAdvancedSettingType type = setting.getType();
         Object rawValue = optionValue.getValue();

         // Only Long-typed settings are converted. Values of other types, or values that are
         // already Long or some other class, pass through unchanged.
         if (type.equals(SiteAdvancedSettingType.Long)) {
            if (rawValue instanceof Integer) {
               // An Integer is widened, so 42 is sent as 42L.
               optionValue.setValue(((Integer)rawValue).longValue());
            }

            // Values outside the long range are clamped to Long.MAX_VALUE or Long.MIN_VALUE.
            // For example, 2^63 gives 9223372036854775807.
            if (rawValue instanceof BigInteger) {
               long value;
               try {
                  // If the value is too big then the max long value
                  // will be assigned.
                  value = ((BigInteger)rawValue).longValueExact();
               } catch (ArithmeticException e) {
                  // The sign picks the bound: 2^63 gives Long.MAX_VALUE, and -(2^63) - 1 gives
                  // Long.MIN_VALUE.
                  value = ((BigInteger)rawValue).signum() < 0 ? Long.MIN_VALUE : Long.MAX_VALUE;
               }
               optionValue.setValue(value);
            }
         }

         // Every entry is added whatever its type, and the order of the input is kept.
         optionValues.add(optionValue);
      }

      return optionValues.toArray(new OptionValue[optionValues.size()]);
   }
}
