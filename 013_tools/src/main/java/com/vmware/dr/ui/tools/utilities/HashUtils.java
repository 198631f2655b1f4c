package com.vmware.dr.ui.tools.utilities;

import java.util.Arrays;
import java.util.Objects;

/**
 * Helpers for equals and hashCode. Arrays are compared and hashed by content.
 */
public class HashUtils {

   public static boolean areEqual(Object a, Object b) {
      return Objects.deepEquals(a, b);
   }

   public static int getHashCode(Object... values) {
      return Arrays.deepHashCode(values);
   }
}
