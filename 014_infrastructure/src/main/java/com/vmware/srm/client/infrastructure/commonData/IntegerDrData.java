/*
 * Wraps a primitive int; the no-argument constructor leaves it 0, and every int value is accepted.
 */
package com.vmware.srm.client.infrastructure.commonData;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

/** An integer as {@link DrData}. */
public class IntegerDrData implements DrData {

   private int _value;

   public IntegerDrData() {
   }

   public IntegerDrData(int value) {
      _value = value;
   }

   public int getValue() {
      return _value;
   }

   public void setValue(int value) {
      _value = value;
   }
}
