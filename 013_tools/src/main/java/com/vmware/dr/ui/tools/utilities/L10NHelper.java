package com.vmware.dr.ui.tools.utilities;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Reads localized messages from the resource bundles that each module ships.
 */
public class L10NHelper {

   /**
    * Looks key up in the named bundle through loader and replaces each "{n}" in it with params[n].
    */
   public static String localize(String bundle, ClassLoader loader, String key, Object... params) {
      String pattern = ResourceBundle.getBundle(bundle, getLocale(), loader).getString(key);
      return new MessageFormat(pattern, getLocale()).format(params);
   }

   public static Locale getLocale() {
      return Locale.getDefault();
   }
}
