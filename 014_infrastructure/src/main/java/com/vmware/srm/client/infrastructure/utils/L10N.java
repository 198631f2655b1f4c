/*
 * Looks up messages of the infrastructure-service bundle through L10NHelper, passing the key, its
 * parameters and the class loader of this class.
 */
package com.vmware.srm.client.infrastructure.utils;

import com.vmware.dr.ui.tools.utilities.L10NHelper;

/**
 * Messages of the "infrastructure-service" bundle.
 */
public class L10N {
   private static final String BUNDLE = "infrastructure-service";
   private static final ClassLoader LOADER = L10N.class.getClassLoader();

   public static String localize(String key, Object... params) {
      return L10NHelper.localize(BUNDLE, LOADER, key, params);
   }
}
