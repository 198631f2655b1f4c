/*
 * Escapes and unescapes percent, slash and backslash in vSphere entity names, and cuts a URI
 * string down to the part before its path.
 */
package com.vmware.srm.o11n.util;

import java.net.URI;

public class MixedUtil {

    public static String unescapeVimEntityNameSpecialChars(String text) {
        if (text == null) {
            return text;
        }

        // These are regex replacements whose patterns contain no special characters. Decoding %25
        // last keeps an escaped percent from being decoded twice: for example, "a%252f" becomes
        // "a%2f", not "a/".
        text = text.replaceAll("%2f", "/");
        text = text.replaceAll("%2F", "/");
        // A backslash in a replacement string must be doubled, so this inserts a single backslash.
        text = text.replaceAll("%5c", "\\\\");
        text = text.replaceAll("%5C", "\\\\");
        text = text.replaceAll("%25", "%");

        return text;
    }

    public static String escapeVimEntityNameSpecialChars(String text) {
        if (text == null) {
            return text;
        }

        // Percent is escaped first so the percent signs added for slash and backslash are not
        // escaped again. For example, "a/b%" becomes "a%2fb%25".
        text = text.replaceAll("%", "%25");
        text = text.replaceAll("/", "%2f");
        text = text.replaceAll("\\\\", "%5c");

        return text;
    }

    public static String getBaseUrl(URI uri) {
        String url = uri.toString();
        int end = url.length() - uri.getRawPath().length();
        if (uri.getRawQuery() != null) {
            end -= uri.getRawQuery().length() + 1;
        }
        if (uri.getRawFragment() != null) {
            end -= uri.getRawFragment().length() + 1;
        }
        return url.substring(0, end);
    }
}
