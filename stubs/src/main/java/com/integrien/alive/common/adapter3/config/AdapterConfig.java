/* Stand-in for the monitoring host's adapter SDK: the settings of an adapter instance as the host holds them. */
package com.integrien.alive.common.adapter3.config;

public class AdapterConfig {

   private final ResourceConfig _adapterInstResource;

   public AdapterConfig(ResourceConfig adapterInstResource) {
      _adapterInstResource = adapterInstResource;
   }

   public ResourceConfig getAdapterInstResource() {
      return _adapterInstResource;
   }
}
