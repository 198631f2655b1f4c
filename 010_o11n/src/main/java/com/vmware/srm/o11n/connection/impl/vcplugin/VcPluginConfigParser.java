/*
 * Reads the endpoint configurations registered for the "VC" plug-in when constructed, and keeps a
 * VirtualInfrastructureVC for each entry that is not an ESX host, is enabled and has a non-blank
 * URL. The constructor fetches the configurations first and then calls extractVcHosts, so
 * getVcHosts already holds the finished list once construction returns. If fetching fails, an
 * IOException is logged and rethrown as an unchecked exception. A single bad entry is only logged
 * and skipped, so the other entries still load.
 */
package com.vmware.srm.o11n.connection.impl.vcplugin;

import ch.dunes.vso.sdk.endpoints.IEndpointConfiguration;
import ch.dunes.vso.sdk.endpoints.IEndpointConfigurationService;

import com.vmware.srm.o11n.exception.ExceptionsDecorator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parse vCenter plug-in endpoint configuration
 *
 */
public class VcPluginConfigParser {

   private static Logger _logger = LoggerFactory.getLogger(VcPluginConfigParser.class);
   private Collection<IEndpointConfiguration> endpointConfigurations;
   private Collection<VirtualInfrastructureVC> vcHosts;

   public VcPluginConfigParser(IEndpointConfigurationService endpointConfigurationService) {
      vcHosts = new ArrayList<VirtualInfrastructureVC>();

      try {
         IEndpointConfigurationService cfgServ = endpointConfigurationService.getEndpointConfigurationServiceForPlugin(
               "VC");
         endpointConfigurations = cfgServ.getEndpointConfigurations();
      } catch (IOException e) {
         throw ExceptionsDecorator.getRuntimeException(e, "There is some error in VC configuration");
      }
      // This must run after endpointConfigurations is assigned; if the fetch above throws,
      // construction stops before reaching here.
      extractVcHosts();
   }

   private void extractVcHosts() {
      for (IEndpointConfiguration endpoint : endpointConfigurations) {
         try {
            VirtualInfrastructureHostConfigEntry viHost = new VirtualInfrastructureHostConfigEntry(endpoint);
            // ESX hosts, disabled entries and entries without a usable URL are left out without a
            // log line; only an exception is logged.
            if (!viHost.isEsx() && viHost.isEnabledVc()) {
               VirtualInfrastructureVC vcHost = viHost.buildVC();
               vcHosts.add(vcHost);
            }
         } catch (Exception e) {
            _logger.warn("There is some error during loading local VC configuration. Proceed with next one.", e);
         }
      }
   }

   /**
    * Returns the internal list itself, which is empty when no entry qualified.
    */
   public Collection<VirtualInfrastructureVC> getVcHosts() {
      return vcHosts;
   }


}
