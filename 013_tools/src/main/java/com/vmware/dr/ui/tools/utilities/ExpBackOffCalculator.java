package com.vmware.dr.ui.tools.utilities;

/**
 * Exponential back-off: 1 s, 2 s, 4 s ... up to 64 s. A new calculator starts over.
 */
public class ExpBackOffCalculator {

   private static final long FIRST_MILLIS = 1000;
   private static final long MAX_MILLIS = 64000;

   private long _next = FIRST_MILLIS;

   /** Returns the next delay in milliseconds. */
   public synchronized long nextBackOffInterval() {
      long result = _next;
      _next = Math.min(_next * 2, MAX_MILLIS);
      return result;
   }
}
