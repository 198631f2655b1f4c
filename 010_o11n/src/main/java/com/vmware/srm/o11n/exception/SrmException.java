/*
 * Unchecked exception returned by the ExceptionsDecorator factory methods, carrying a message, a
 * cause or both.
 */
package com.vmware.srm.o11n.exception;

public class SrmException extends RuntimeException {

   private static final long serialVersionUID = -5821659559092301792L;

   public SrmException(String message, Throwable cause) {
      super(message, cause);
   }

   public SrmException(Throwable cause) {
      super(cause);
   }

   public SrmException(String message) {
      super(message);
   }

}
