package com.vmware.dr.ui.tools.utilities;

import org.slf4j.MDC;

/**
 * Reads the operation id that the log context carries (see LogContextSetter).
 */
public class OpIdAccessor {

   private static final String OPERATION_ID = "operationID";

   /** Returns the current operation id, or null when none is set. */
   public static String get() {
      return MDC.get(OPERATION_ID);
   }
}
