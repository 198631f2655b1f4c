/*
 * Holds a fault for the user: a message, the text of the exception behind it and that exception's
 * simple class name. The static factories fill these fields, while the public no-argument
 * constructor and setters let a JSON mapper build one. messageOf falls back to the class name, so
 * a factory given an exception never stores a null message or cause.
 */
package com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrFault;

/**
 * A message for the user, with the message and type of the exception behind it when there is one.
 */
public class DrFaultImpl implements DrFault {

   private String _message;
   private String _cause;
   private String _faultType;

   public DrFaultImpl() {
   }

   public static DrFaultImpl from(String localizedMessage) {
      DrFaultImpl fault = new DrFaultImpl();
      fault._message = localizedMessage;
      return fault;
   }

   /**
    * A null cause leaves cause and fault type null; for example from("Failed", new IOException())
    * gives cause "IOException" and fault type "IOException", because that exception has no
    * message.
    */
   public static DrFaultImpl from(String message, Exception cause) {
      DrFaultImpl fault = from(message);
      if (cause != null) {
         fault._cause = messageOf(cause);
         fault._faultType = cause.getClass().getSimpleName();
      }
      return fault;
   }

   /** The message is the exception's own; a fault without one shows its type. */
   public static DrFaultImpl from(Exception e) {
      // Passing null to from(message, cause) keeps the cause field null, and the fault type is set
      // afterwards.
      DrFaultImpl fault = from(messageOf(e), null);
      fault._faultType = e.getClass().getSimpleName();
      return fault;
   }

   private static String messageOf(Throwable e) {
      String msg = e.getLocalizedMessage();
      return msg != null ? msg : e.getClass().getSimpleName();
   }

   @Override
   public String getMessage() {
      return _message;
   }

   public void setMessage(String message) {
      _message = message;
   }

   public String getCause() {
      return _cause;
   }

   public void setCause(String cause) {
      _cause = cause;
   }

   public String getFaultType() {
      return _faultType;
   }

   public void setFaultType(String faultType) {
      _faultType = faultType;
   }

   @Override
   public String toString() {
      return "DrFaultImpl {message = " + _message + ", cause = " + _cause + ", faultType = "
            + _faultType + "}";
   }
}
