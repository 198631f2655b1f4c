package com.vmware.srm.o11n.connection;

import ch.dunes.vso.sdk.api.IUserToken;

/**
 *
 * IUserIdExtractor exposes the API the plugin uses to extract the userId from the provided user
 * token, for the user tokens it is applicable to.
 *
 */
public interface IUserIdExtractor {
  /**
   * Call isApplicable before extractUserId.
   */
  boolean isApplicable(final IUserToken userToken);

  String extractUserId(final IUserToken userToken);
}
