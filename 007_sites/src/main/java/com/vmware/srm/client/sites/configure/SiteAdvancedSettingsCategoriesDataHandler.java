/*
 * Lists the advanced-setting categories the extension server supports. It fetches the service
 * content, creates an OptionManager stub, asks it for the supported option definitions and turns
 * each definition's key into a category name.
 */
package com.vmware.srm.client.sites.configure;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.sites.configure.data.SiteAdvancedSettingsCategories;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.OptionManager;
import com.vmware.vim.binding.vim.option.OptionDef;

import org.apache.commons.lang.ArrayUtils;

@DrInputType
public class SiteAdvancedSettingsCategoriesDataHandler implements SrmRequestHandler {
   @Override
   public Promise<? extends DrData> handle(DrData input, SrmRequestContext context) {
      // The extension server is always used here; unlike the other settings handlers, there is no
      // local/remote choice.
      SrmService srmService = (SrmService) ((SrmServer)context.extServer()).service();
      return srmService.getContent()
            .thenCompose(content -> {
               OptionManager optManager =
                  srmService.createStub(content.getOptionManager());
               FuturePromise<OptionDef[]> fpDefs = new FuturePromise<>();
               optManager.getSupportedOption(fpDefs);
               return fpDefs.thenApply(defs -> {
                     SiteAdvancedSettingsCategories result = new SiteAdvancedSettingsCategories();
                     // A null or empty definition array gives a result with no categories rather
                     // than an error.
                     if (ArrayUtils.isEmpty(defs)) {
                        return result;
                     }
                     for (OptionDef def : defs) {
                        // One category is added per definition, so any merging of repeats depends
                        // on the collection type of categories.
                        result.categories.add(getCategory(def.getKey()));
                     }
                     return result;
               });
            });
   }

   /**
    * For example, "storage.commandTimeout" gives "storage", a key with no dot such as "debug" is
    * returned whole, and ".x" gives an empty string.
    */
   private String getCategory(String key) {
      // The name of the category is everything before the first "."
      int delimiterPosition = key.indexOf(".");
      if (delimiterPosition == -1) {
         return key;
      }
      return key.substring(0, delimiterPosition);
   }
}
