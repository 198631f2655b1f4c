package com.vmware.srm.o11n.connection;

import com.vmware.srm.o11n.exception.SrmException;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;

/**
 * Stores and loads the local VC and lookup service address and credentials.
 */
public interface ILocalSitesConfiguration {

  /**
   * @return The used configuration with the creds to access the local VC and lookup service
   * @throws SrmException If there has been an error while loading the configuration
   * @throws IOException
   */
  Collection<ConfigurationInfo> getConfigurationInfo() throws SrmException, IOException;

  /**
   * Stores the configuration with the creds to access the local VC and lookup service
   *
   * @param lookupService Local lookup service URI
   * @param vcServer Local VC URI
   * @param username Local VC Username
   * @param password Local VC Password
   * @throws SrmException If there has been an error while validating the configuration or while
   *         persisting the configuration
   * @throws IOException
   */
  void save(final String lookupService, final int lookupServicePort, final String vcServer,
      final String username, final String password) throws SrmException, IOException;

  /**
   * Entries are removed by VC server GUID, not by the address passed to save.
   */
  void remove(final String vcServerGuid) throws IOException;

  /**
   * Helper class to store/organize the configuration of the local sites
   */
  final class ConfigurationInfo {
    /**
     * Immutable. Every field is final and set only in the constructor; the lookup service is held
     * as a URI, while save takes host and port separately.
     */
    private final URI _lookupServiceURI;
    private final String _username;
    private final String _password;

    public ConfigurationInfo(final URI lookupServiceURI, final String username,
        final String password) {
      _lookupServiceURI = lookupServiceURI;
      _username = username;
      _password = password;
    }

    public URI getLookupServiceURI() {
      return _lookupServiceURI;
    }

    public String getUsername() {
      return _username;
    }

    public String getPassword() {
      return _password;
    }
  }
}
