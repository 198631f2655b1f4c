package com.vmware.dr.ui.tools.reactive.impl.utils;

/**
 * Makes any throwable fit the Exception that promises fail with.
 */
public class Exceptions {

   /** Returns t itself when it is an Exception, else wraps it. */
   public static Exception wrap(Throwable t) {
      return t instanceof Exception ? (Exception) t : new RuntimeException(t);
   }
}
