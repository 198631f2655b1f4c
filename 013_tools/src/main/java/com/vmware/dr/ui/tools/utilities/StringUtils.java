package com.vmware.dr.ui.tools.utilities;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Helpers for toString. Arrays are written out element by element.
 */
public class StringUtils {

   /** Returns label followed by the value, for example "_name = abc". */
   public static String toStringMemberObject(String label, Object value) {
      return label + valueOf(value);
   }

   /** Returns "name {key = value, ...}" with the members sorted by key. */
   public static String getToStringValue(String name, Map<String, Object> members) {
      return new TreeMap<>(members).entrySet().stream()
            .map(e -> toStringMemberObject(e.getKey() + " = ", e.getValue()))
            .collect(Collectors.joining(", ", name + " {", "}"));
   }

   private static String valueOf(Object value) {
      String text = Arrays.deepToString(new Object[] { value });
      return text.substring(1, text.length() - 1);
   }
}
