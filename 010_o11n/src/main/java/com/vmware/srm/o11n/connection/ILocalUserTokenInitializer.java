package com.vmware.srm.o11n.connection;

import ch.dunes.vso.sdk.ssl.ISslService;

import java.util.Collection;

/**
 *
 * ILocalUserTokenInitializer is the interface that abstracts the user token creation on the SSO for
 * the local user.
 *
 */
public interface ILocalUserTokenInitializer {
  /**
   * Creates the local user's SSO token from the stored lookup service and credentials, using the
   * given SSL service.
   */
  ISamlTokenAndPrivateKey initializeUserToken(
      final ILocalSitesConfiguration.ConfigurationInfo configurationInfo,
      final ISslService sslService);

  /**
   * @param token The token to be revoked
   */
  void destroyUserToken(final ISamlTokenAndPrivateKey token);

  /**
   * @param deployments The deployments where the user tokens are revoked
   */
  void destroyUserToken(final Collection<IDeployment> deployments);
}
