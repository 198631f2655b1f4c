package com.vmware.dr.ui.tools.utilities;

/**
 * Splits a number of seconds into minutes and seconds and back.
 */
public class TimeUtils {

   public static int getWholeMinutes(int totalSeconds) {
      return totalSeconds / 60;
   }

   public static int getRemainingSeconds(int totalSeconds) {
      return totalSeconds % 60;
   }

   public static Integer getTotalSeconds(int minutes, int seconds) {
      return minutes * 60 + seconds;
   }
}
