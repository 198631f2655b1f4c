package com.vmware.dr.ui.tools.utilities;

/**
 * Turns any failure into something a method without a throws clause can throw.
 */
public class Exceptions {

   /** Returns the exception itself when it is unchecked, else wraps it. */
   public static RuntimeException getRuntimeException(Throwable e) {
      return e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
   }
}
