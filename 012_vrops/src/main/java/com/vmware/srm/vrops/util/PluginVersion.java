package com.vmware.srm.vrops.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Retrieves the plugin version from properties file.
 */
public class PluginVersion {
   private static final String VERSION_PROPS = "plugin-version.properties";
   /**
    * Used when the resource is missing or has no "version" key.
    */
   private static final String DEFAULT_VERSION = "8.4.0";
   private static final Integer DEFAULT_BUILD_NUMBER = 0;

   private static final String VERSION;
   private static final String BUILD_NUMBER;

   static {
      Properties defaults = new Properties();
      defaults.setProperty("version", DEFAULT_VERSION);
      defaults.setProperty("buildNumber", DEFAULT_BUILD_NUMBER.toString());

      // Values found in the file override these defaults key by key. Keys missing from the file
      // fall back to them.
      Properties props = tryLoad(defaults);

      VERSION = props.getProperty("version");

      // Build number is parsed in order to validate that it is a valid integer.
      BUILD_NUMBER = tryParseInt(props.getProperty("buildNumber"), DEFAULT_BUILD_NUMBER).toString();
   }

   /**
    * Returns the version or the default if
    * value is not available.
    */
   public static String getVersion() {
      return VERSION;
   }

   /**
    * Returns the build number or the default if
    * value is not available.
    */
   public static String getBuildNumber() {
      return BUILD_NUMBER;
   }

   /**
    * Tries to load the properties file and returns properties, or default properties if
    * file is not available.
    */
   private static Properties tryLoad(final Properties defaults) {
      // Defaults are consulted by getProperty rather than copied in, so load only replaces keys
      // present in the file.
      Properties properties = new Properties(defaults);

      ClassLoader thisLoader = PluginVersion.class.getClassLoader();

      // A missing resource yields null. Try-with-resources skips closing a null stream.
      try (InputStream versionPropsStream = thisLoader.getResourceAsStream(VERSION_PROPS)) {
         if (versionPropsStream != null) {
            properties.load(versionPropsStream);
         } else {
            // A missing file is only reported, so class initialisation never fails and the
            // defaults apply.
            printError("Unable to load resource file", new FileNotFoundException(VERSION_PROPS));
         }
      } catch (IOException ex) {
         printError("Unable to load resource file", ex);
      }

      return properties;
   }

   /**
    * Tries to parse a string as an integer and returns default value if unable.
    */
   private static Integer tryParseInt(final String value, final int defaultValue) {
      // Never receives null from the static block because the buildNumber default is always
      // present. A non-numeric value such as "abc" falls back to 0.
      try {
         return Integer.parseInt(value);
      } catch (NumberFormatException nfe) {
         String msg = String.format("Unable to parse '%s' as integer.", value);
         printError(msg, nfe);
         return defaultValue;
      }
   }

   /**
    * Print error message and exception stacktrace.
    */
   private static void printError(final String msg, final Exception exc) {
      System.out.println(msg);
      exc.printStackTrace(System.out);
   }
}
