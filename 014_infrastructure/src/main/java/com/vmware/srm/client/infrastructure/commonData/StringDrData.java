/*
 * Wraps a string, which stays null with the no-argument constructor; toString puts the value in
 * unquoted, so null prints as null.
 */
package com.vmware.srm.client.infrastructure.commonData;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

/** A string as {@link DrData}. */
public class StringDrData implements DrData {

   private String _value;

   public StringDrData() {
   }

   public StringDrData(String value) {
      _value = value;
   }

   public String getValue() {
      return _value;
   }

   public void setValue(String value) {
      _value = value;
   }

   @Override
   public String toString() {
      return "StringDrData {value = " + _value + "}";
   }
}
