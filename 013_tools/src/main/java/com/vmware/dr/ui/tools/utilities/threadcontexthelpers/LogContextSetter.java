package com.vmware.dr.ui.tools.utilities.threadcontexthelpers;

import com.vmware.dr.ui.tools.utilities.ContextApplier;

import org.slf4j.MDC;

/**
 * Appliers for the logging diagnostic context (MDC).
 */
public class LogContextSetter {

   /** Returns an applier that puts key=value in the log context while it is applied. */
   public static ContextApplier createApplier(String key, String value) {
      return new ContextApplier() {
         @Override
         public Runnable apply() {
            return set(key, value);
         }

         @Override
         public Runnable remove() {
            return set(key, null);
         }
      };
   }

   private static Runnable set(String key, String value) {
      String previous = MDC.get(key);
      put(key, value);
      return () -> put(key, previous);
   }

   private static void put(String key, String value) {
      if (value == null) {
         MDC.remove(key);
      } else {
         MDC.put(key, value);
      }
   }
}
