/*
 * Reads the version and build number once, during class initialization, from
 * plugin-version.properties on the class path. Built-in defaults cover any value the file lacks. A
 * missing file, a read error or an unparsable build number is printed to standard output rather
 * than thrown, so the getters just return the cached strings.
 */
package com.vmware.srm.client.topology.impl.utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * SRM plugin version
 */
public class PluginVersion {

    private static final String VERSION_PROPS = "plugin-version.properties";

    // default version values, used in case of any failures of obtaining
    // version from the resource file
    private static final String DEFAULT_VERSION = "9.0.1";
    private static final Integer DEFAULT_BUILD_NUMBER = 0;

    private static final String VERSION;
    private static final String BUILD_NUMBER;

    static {
        Properties props = new Properties();
        // Seeds the defaults first, so a file that leaves out a key still yields that key's
        // default.
        props.setProperty("version", DEFAULT_VERSION);
        props.setProperty("buildNumber", DEFAULT_BUILD_NUMBER.toString());
        // Values from the file sit over the seeded defaults through the Properties default chain,
        // and getProperty falls back to that chain.
        props = tryLoad(props);
        VERSION = props.getProperty("version");
        // Parses and re-formats the build number. For example, "abc" becomes "0" and "007" becomes
        // "7".
        BUILD_NUMBER = tryParseInt(
                props.getProperty("buildNumber"), DEFAULT_BUILD_NUMBER).toString();
    }

    /**
     * Get the version. Format is: major version . minor version . rev.
     */
    public static String getVersion() {
        return VERSION;
    }

    /**
     * Get the incremental build number
     */
    public static String getBuildNumber() {
        return BUILD_NUMBER;
    }

    private static Properties tryLoad(Properties defaults) {
        // Loading into a new Properties backed by the defaults leaves the seeded values untouched
        // and still reachable as fallbacks.
        Properties props = new Properties(defaults);
        ClassLoader thisLoader = PluginVersion.class.getClassLoader();
        InputStream versionPropsStream = thisLoader.getResourceAsStream(VERSION_PROPS);
        if (versionPropsStream == null) {
            printError("Unable to load resource file",
                       new FileNotFoundException(VERSION_PROPS));
            return props;
        }
        // try-with-resources closes the stream even when load fails. Any entries read before a
        // failure are kept.
        try (InputStream is = versionPropsStream) {
            props.load(is);
        } catch (IOException e) {
            printError("Unable to load resource file", e);
        }

        return props;
    }

    /**
     * Returns Integer so the caller can chain toString. The int default is autoboxed on failure.
     */
    private static Integer tryParseInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException nfe) {
            String msg = String.format("Unable to parse '%s' as integer.", value);
            printError(msg, nfe);
            return defaultValue;
        }
    }

    /**
     * Writes the message and full stack trace to standard output.
     */
    private static void printError(String msg, Exception exc) {
        System.out.println(msg);
        exc.printStackTrace(System.out);
    }
}
