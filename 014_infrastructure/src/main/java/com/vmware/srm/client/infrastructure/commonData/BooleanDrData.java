/*
 * Wraps a primitive boolean; the no-argument constructor leaves it false.
 */
package com.vmware.srm.client.infrastructure.commonData;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

/** A boolean as {@link DrData}. */
public class BooleanDrData implements DrData {

   private boolean _value;

   public BooleanDrData() {
   }

   public BooleanDrData(boolean value) {
      _value = value;
   }

   public boolean getValue() {
      return _value;
   }

   /** A null value counts as false. */
   public void setValue(Boolean value) {
      // Boolean.TRUE.equals avoids unboxing, so a null argument raises no NullPointerException.
      _value = Boolean.TRUE.equals(value);
   }

   @Override
   public String toString() {
      return "BooleanDrData {value = " + _value + "}";
   }
}
