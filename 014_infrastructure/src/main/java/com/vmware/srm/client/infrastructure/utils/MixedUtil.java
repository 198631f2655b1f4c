package com.vmware.srm.client.infrastructure.utils;

import java.net.URI;

/** Entity names and URLs. */
public class MixedUtil {

   /** Reverts the escaping of '/', '\' and '%' the server applies to entity names. */
   public static String unescapeVimEntityNameSpecialChars(String text) {
      if (text == null) {
         return null;
      }
      // %25 goes last, so that "%252f" yields "%2f", not "/".
      return text.replaceAll("%2[fF]", "/").replaceAll("%5[cC]", "\\\\").replaceAll("%25", "%");
   }

   /** Scheme, host and port of the URI, without the path. */
   public static String getBaseUrl(URI uri) {
      String url = uri.toString();
      int cut = uri.getRawPath().length();
      if (uri.getRawQuery() != null) {
         cut += uri.getRawQuery().length() + 1;
      }
      if (uri.getRawFragment() != null) {
         cut += uri.getRawFragment().length() + 1;
      }
      return url.substring(0, url.length() - cut);
   }
}
