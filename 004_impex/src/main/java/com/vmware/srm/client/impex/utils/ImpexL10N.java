/*
 * Localizes message keys against the impex-service bundle, loaded through this class's class
 * loader, and passes params to L10NHelper for substitution.
 */
package com.vmware.srm.client.impex.utils;

import com.vmware.dr.ui.tools.utilities.L10NHelper;

public class ImpexL10N{

   private static final String  BUNDLE = "impex-service";
   private static final ClassLoader LOADER = ImpexL10N.class.getClassLoader();

   public static String localize(String key, Object... params) {
      return L10NHelper.localize(BUNDLE, LOADER, key, params);
   }
}
