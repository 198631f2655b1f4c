/* Stand-in for the monitoring host's adapter SDK: string helpers. */
package com.integrien.alive.common.util;

public class StringUtils {

   public static boolean isEmpty(String value) {
      return value == null || value.isEmpty();
   }
}
