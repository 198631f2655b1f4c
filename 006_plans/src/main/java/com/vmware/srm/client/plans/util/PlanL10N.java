/*
 * Resolves localized strings by key from the plan-service bundle, loaded with this class's class
 * loader, and passes any format parameters to L10NHelper.
 */
package com.vmware.srm.client.plans.util;

import com.vmware.dr.ui.tools.utilities.L10NHelper;

public class PlanL10N {

   private static final String BUNDLE = "plan-service";

   private static final ClassLoader LOADER = PlanL10N.class.getClassLoader();

   public static String localize(String key, Object... params) {


      return L10NHelper.localize(BUNDLE, LOADER, key, params);
   }
}
