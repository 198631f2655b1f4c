package com.vmware.dr.ui.tools.utilities;

/**
 * Enum lookups that do not throw.
 */
public class EnumUtils {

   /** Returns the constant of type named name, or defaultValue when name is null or unknown. */
   public static <E extends Enum<E>> E tryGet(Class<E> type, String name, E defaultValue) {
      if (name != null) {
         for (E constant : type.getEnumConstants()) {
            if (constant.name().equals(name)) {
               return constant;
            }
         }
      }
      return defaultValue;
   }
}
