/* Stand-in for the monitoring host's adapter SDK: the states and statuses an adapter reports for a resource. */
package com.integrien.alive.common.util;

public class CommonConstants {

   public enum ResourceStateEnum {
      RESOURCE_STATE_FAILED
   }

   public enum ResourceStatusEnum {
      RESOURCE_STATUS_ERROR
   }
}
