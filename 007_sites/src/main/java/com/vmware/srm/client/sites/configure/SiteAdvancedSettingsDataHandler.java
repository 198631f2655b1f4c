/*
 * Returns the advanced settings of one category for the local or the paired server. It resolves
 * the SrmService and its content, creates an OptionManager stub, and requests the supported option
 * definitions and the current values at the same time. Each value is then paired with its
 * definition when the definition's key lies inside the requested category.
 */
package com.vmware.srm.client.sites.configure;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.sites.configure.data.SiteAdvancedSetting;
import com.vmware.srm.client.sites.configure.data.SiteAdvancedSettingsCategoryData;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.vmomi.Service;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.OptionManager;
import com.vmware.vim.binding.dr.ServiceInstanceContent;
import com.vmware.vim.binding.vim.ElementDescription;
import com.vmware.vim.binding.vim.option.OptionDef;
import com.vmware.vim.binding.vim.option.OptionValue;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DrInputType(SiteAdvancedSettingsCategoryData.class)
public class SiteAdvancedSettingsDataHandler implements SrmRequestHandler {

   private static final Logger LOGGER =
         LoggerFactory.getLogger(SiteAdvancedSettingsDataHandler.class);

   @Override
   public Promise<? extends DrData> handle(DrData input, SrmRequestContext context) {
      SiteAdvancedSettingsCategoryData data = (SiteAdvancedSettingsCategoryData) input;

      // The logged GUID is always the extension server's, even when the remote side is being
      // queried.
      LOGGER.trace("Get advanced settings for server with guid: [{}], category: [{}], local: [{}]",
            ((SrmServer) context.extServer()).guid(), data.getCategory(), data.isLocal());

      Promise<SrmService> srmServicePromise =
            TopologyUtil.getSrmService(context, !data.isLocal());
      Promise<ServiceInstanceContent> contentPromise =
            srmServicePromise.thenCompose(Service::getContent);

      // The content promise is derived from the same service promise, and both results are needed
      // to build the stub for the service that owns that content.
      return srmServicePromise.thenCombineCompose(contentPromise,
            (service, content) -> {
               OptionManager optManager =
                     service.createStub(content.getOptionManager());
               FuturePromise<OptionDef[]> fpDefs = new FuturePromise<>();
               FuturePromise<OptionValue[]> fpValues =
                     new FuturePromise<>();
               // Both requests are issued before either result is awaited, and thenCombine waits
               // for both.
               optManager.getSupportedOption(fpDefs);
               optManager.getSetting(fpValues);
               return fpDefs.thenCombine(fpValues,
                     (defs, vals) -> createSiteAdvancedSettings(
                           data.getCategory(), defs, vals));
            });
   }

   private DrDataList<SiteAdvancedSetting> createSiteAdvancedSettings(
         String category,
         OptionDef[] defs,
         OptionValue[] vals) {

      // Adding the dot stops prefix clashes between categories: category "a" matches "a.b" but not
      // "ab.c".
      String categoryAsFilter = category + ".";
      DrDataList<SiteAdvancedSetting> settings = new DrDataList<>();
      // If either array is missing, the result is empty.
      if (defs == null || vals == null) {
         return settings;
      }
      // Collectors.toMap throws IllegalStateException if two definitions share a key.
      Map<String, OptionDef> defByKey = Arrays.stream(defs)
            .filter(def -> def.getKey().startsWith(categoryAsFilter))
            .collect(Collectors.toMap(ElementDescription::getKey, def -> def));

      // Output order follows the values array. Values with no definition in the category are
      // dropped, and definitions with no value contribute nothing.
      Arrays.stream(vals)
            .filter(val -> defByKey.containsKey(val.getKey()))
            .forEach(val -> settings.add(
                  new SiteAdvancedSetting(defByKey.get(val.getKey()), val)));

      return settings;
   }
}
