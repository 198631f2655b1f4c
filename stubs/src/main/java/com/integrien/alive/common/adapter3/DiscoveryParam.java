/* Stand-in for the monitoring host's adapter SDK: the host's request to discover resources. */
package com.integrien.alive.common.adapter3;

import com.integrien.alive.common.adapter3.config.ResourceConfig;

public class DiscoveryParam {

   private final ResourceConfig _adapterInstResource;

   public DiscoveryParam(ResourceConfig adapterInstResource) {
      _adapterInstResource = adapterInstResource;
   }

   public ResourceConfig getAdapterInstResource() {
      return _adapterInstResource;
   }
}
