/*
 * Stand-in for the workflow host's plug-in API: the host's store of a plug-in's configuration
 * entries; it also gives read access to the entries of other plug-ins.
 */
package ch.dunes.vso.sdk.endpoints;

import java.io.IOException;
import java.util.Collection;

public interface IEndpointConfigurationService {

   /** The stored entry, or null. */
   IEndpointConfiguration getEndpointConfiguration(String id) throws IOException;

   /** A new entry, stored once saved. */
   IEndpointConfiguration newEndpointConfiguration(String id) throws IOException;

   void saveEndpointConfiguration(IEndpointConfiguration configuration) throws IOException;

   void deleteEndpointConfiguration(String id) throws IOException;

   Collection<IEndpointConfiguration> getEndpointConfigurations() throws IOException;

   /** The store of the named plug-in. */
   IEndpointConfigurationService getEndpointConfigurationServiceForPlugin(String pluginName) throws IOException;

   /** Changes whenever an entry of this store is saved or deleted. */
   String getVersion() throws IOException;
}
