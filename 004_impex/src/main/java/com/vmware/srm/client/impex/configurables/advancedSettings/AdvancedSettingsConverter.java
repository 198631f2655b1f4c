/*
 * Converts site advanced options between OptionValue arrays and typed export records. fromVmodl
 * turns OptionValues read from a site into IeAdvancedSetting subclasses chosen by each value's
 * Java type. toVmodl works the other way: it takes the settings saved for the local or remote site
 * from the current ImpexImportSrmContext and rebuilds OptionValues from them. Each direction drops
 * one fixed key.
 */
package com.vmware.srm.client.impex.configurables.advancedSettings;

import com.vmware.srm.client.impex.configurables.ConfigurableConverter;
import com.vmware.srm.client.impex.tool.ImpexImportSrmContext;
import com.vmware.vim.binding.vim.option.OptionValue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;

public class AdvancedSettingsConverter implements ConfigurableConverter {


   /**
    * Key left out of every array built by toVmodl.
    */
   private static final String KEY_REMOVED_IN_SRM831 = "vrReplication.timeDefault";
   /**
    * Key left out of every list built by fromVmodl.
    */
   private static final String DISPLAY_NAME_KEY = "localSiteStatus.displayName";

   /**
    * Returns an empty list when the array is null or empty; otherwise it returns one record per
    * supported value, in input order.
    */
   public static List<IeAdvancedSetting> fromVmodl(OptionValue[] optionValues) {
      if (ArrayUtils.isEmpty(optionValues)) {
         return Collections.emptyList();
      }
      return Arrays.stream(optionValues)
            .filter(optionValue -> !optionValue.getKey().equals(DISPLAY_NAME_KEY))
            .map(optionValue -> {
               Object value = optionValue.value;
               if (value instanceof Long) {
                  return new IeLongAdvancedSetting(optionValue.key, (Long) value);
               } else if (value instanceof Integer) {
                  return new IeIntegerAdvancedSetting(optionValue.key, (Integer) value);
               } else if (value instanceof Boolean) {
                  return new IeBooleanAdvancedSetting(optionValue.key, (Boolean) value);
               } else if (value instanceof String) {
                  return new IeStringAdvancedSetting(optionValue.key, (String) value);
               }
               // Values of any other type, including null, become null here and are removed by the
               // next filter, so they are not exported.
               return null;
            }).filter(Objects::nonNull)
            .collect(Collectors.toList());
   }

   /**
    * Returns an empty array when no saved site entry matches the flag. For example, saved settings
    * [a, vrReplication.timeDefault] yield a single OptionValue for a.
    */
   public static OptionValue[] toVmodl(boolean local) {
      List<IeAdvancedSetting> advancedSettings = getAdvancedSettings(local);
      if (advancedSettings == null) {
         return new OptionValue[]{};
      }
      return advancedSettings.stream()
            .filter(ieAdvancedSetting -> !ieAdvancedSetting.getKey().equals(KEY_REMOVED_IN_SRM831))
            .map(setting -> new OptionValue(setting.getKey(), setting.getValue()))
            .toArray(OptionValue[]::new);
   }

   /**
    * Takes the first saved site entry whose local flag equals the argument. Returns null when
    * there is no such entry, and also when that entry's settings list is null, because
    * Optional.map of null is empty.
    */
   private static List<IeAdvancedSetting> getAdvancedSettings(boolean local) {
      List<IeSiteAdvancedSettings> siteAdvancedSettings =
            ImpexImportSrmContext.get().getConfigurablesWrapper().getSiteAdvancedSettings();

      return siteAdvancedSettings
            .stream()
            .filter(settings -> settings.isLocal() == local)
            .findFirst()
            .map(IeSiteAdvancedSettings::getSettings)
            .orElse(null);
   }
}
