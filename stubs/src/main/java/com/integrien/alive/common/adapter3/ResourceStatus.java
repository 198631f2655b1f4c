/* Stand-in for the monitoring host's adapter SDK: the status the host passes when it configures an adapter instance. */
package com.integrien.alive.common.adapter3;

public class ResourceStatus {
}
