package com.vmware.srm.client.sites;

import com.vmware.dr.ui.tools.utilities.L10NHelper;

/**
 * Utility class wrapping L10NHelper.
 * Extracts the string with localization key 'key' from locale bundle and replaces all '{n}' elements with params.
 */
public class SiteL10N {

   private static final String BUNDLE = "site-service";
   /**
    * The bundle is looked up through the class loader that loaded this class, not the caller's.
    */
   private static final ClassLoader LOADER = SiteL10N.class.getClassLoader();

   public static String localize(String key, Object... params) {
      return L10NHelper.localize(BUNDLE, LOADER, key, params);
   }
}
