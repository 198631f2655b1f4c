/*
 * Maps five priority levels to fixed integers from 25 to 75, and back.
 */
package com.vmware.srm.client.plans.data;

public enum PriorityGroup {
   // p1 = 25
   p1(25),

   // p2 = 40
   p2(40),

   // p3 = 50
   p3(50),

   // p4 = 60
   p4(60),

   // p5 = 75
   p5(75);

   private final int _value;

   private PriorityGroup(int value) {
      this._value = value;
   }

   /**
    * A null priority throws NullPointerException on the field access.
    */
   public static int getIntValue(PriorityGroup priority) {
      return priority._value;
   }

   /**
    * Scans values() for an exact match, so 40 returns p2, while 45 matches none and throws
    * IllegalStateException.
    */
   public static PriorityGroup getPriorityGroup(int priority) {
      PriorityGroup result = null;

      for (PriorityGroup p : PriorityGroup.values()) {
         if (p._value == priority) {
            result = p;
            break;
         }
      }

      if (result == null) {
         throw new IllegalStateException("Unexpected priority value: " + priority);
      }

      return result;
   }
}
