/*
 * Resolves localized strings for keys in the abr-service bundle, passing this class's loader and
 * any arguments to L10NHelper.
 */
package com.vmware.srm.client.abr.utils;

import com.vmware.dr.ui.tools.utilities.L10NHelper;

public class AbrL10N {
   private static final String BUNDLE = "abr-service";
   private static final ClassLoader LOADER = AbrL10N.class.getClassLoader();

   public static String localize(String key, Object... args) {
      return L10NHelper.localize(BUNDLE, LOADER, key, args);
   }
}
