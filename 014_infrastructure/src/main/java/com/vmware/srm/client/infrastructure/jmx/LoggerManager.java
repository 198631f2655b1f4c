package com.vmware.srm.client.infrastructure.jmx;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/** Checks of log-level changes. */
public class LoggerManager {

   private static final List<String> LEVELS =
         Arrays.asList("OFF", "FATAL", "ERROR", "WARN", "INFO", "DEBUG", "TRACE", "ALL");
   private static final Pattern CATEGORY = Pattern.compile("[\\w$-]+(\\.[\\w$-]+)*");

   /**
    * @param category a logger name
    * @param level a log level name, in any case
    * @throws IllegalArgumentException for a malformed category or an unknown level
    */
   public static void validate(String category, String level) {
      if (category == null || !CATEGORY.matcher(category).matches()) {
         throw new IllegalArgumentException("Invalid log category: " + category);
      }
      if (level == null || !LEVELS.contains(level.toUpperCase())) {
         throw new IllegalArgumentException("Invalid log level: " + level + ", expected one of "
               + LEVELS);
      }
   }
}
