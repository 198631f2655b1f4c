/*
 * Copies the "esx", "enabled" and "url" values of one endpoint when constructed, decides from them
 * whether the endpoint is a usable vCenter, and builds a VirtualInfrastructureVC from the URL.
 */
package com.vmware.srm.o11n.connection.impl.vcplugin;

import ch.dunes.vso.sdk.endpoints.IEndpointConfiguration;

import java.net.URISyntaxException;

import org.apache.commons.lang.StringUtils;

/**
 * Represents configuration of a single Virtual Infrastructure host
 *
 */
public class VirtualInfrastructureHostConfigEntry {

   private Boolean esx;
   private Boolean enabled;
   private String vcUrl;

   public VirtualInfrastructureHostConfigEntry(IEndpointConfiguration endpoint) {
      this.esx = endpoint.getAsBoolean("esx");
      this.enabled = endpoint.getAsBoolean("enabled");
      this.vcUrl = endpoint.getString("url");
   }

   /**
    * A missing (null) "enabled" value counts as disabled, and a URL that is null, empty or
    * whitespace makes the entry unusable.
    */
   boolean isEnabledVc() {
      return enabled != null && enabled && !StringUtils.isBlank(vcUrl);
   }

   /**
    * A missing (null) "esx" value counts as not ESX.
    */
   boolean isEsx() {
      return esx != null && esx;
   }

   VirtualInfrastructureVC buildVC() throws URISyntaxException {
      return new VirtualInfrastructureVC(vcUrl);
   }

}
