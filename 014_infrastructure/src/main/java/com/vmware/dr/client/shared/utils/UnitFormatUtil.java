package com.vmware.dr.client.shared.utils;

import com.vmware.dr.ui.tools.utilities.L10NHelper;

import java.text.NumberFormat;

/**
 * Human-readable sizes and durations.
 */
public final class UnitFormatUtil {
   private static final String[] STORAGE_UNITS = { "B", "KB", "MB", "GB", "TB", "PB" };
   private static final long STEP = 1024;

   private UnitFormatUtil() {
   }

   /**
    * Formats a size given in units of {@code valueUnit} bytes in the largest binary unit in which
    * it is at least 1, but not above {@code maxUnit} bytes when that is positive; e.g.
    * (1610612736, 2, 1, -1, true) gives "1.5 GB". At most {@code precision} fraction digits are
    * shown, in the current locale. A null size gives an empty text.
    */
   public static String formatStorage(Long value, int precision, long valueUnit, long maxUnit,
         boolean withUnit) {
      if (value == null) {
         return "";
      }
      double amount = (double) value * valueUnit;
      int unit = 0;
      long unitBytes = 1;
      while (unit < STORAGE_UNITS.length - 1 && Math.abs(amount) >= unitBytes * STEP
            && (maxUnit <= 0 || unitBytes * STEP <= maxUnit)) {
         unitBytes *= STEP;
         unit++;
      }
      NumberFormat format = NumberFormat.getNumberInstance(L10NHelper.getLocale());
      format.setMaximumFractionDigits(precision);
      String text = format.format(amount / unitBytes);
      return withUnit ? text + " " + STORAGE_UNITS[unit] : text;
   }

   /**
    * Formats a duration as hours, minutes and seconds ("26:03:09"), with milliseconds appended
    * on request ("26:03:09.250").
    */
   public static String formatTimeSpan(long millis, boolean withMillis) {
      long seconds = millis / 1000;
      String text = String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
      return withMillis ? text + String.format(".%03d", millis % 1000) : text;
   }
}
