package com.vmware.srm.o11n.connection;

import ch.dunes.vso.sdk.api.IUserToken;

/**
 *
 * IUserIdProvider exposes a single extracting method for the plugin to extract the userId from the
 * provided Orchestrator user token.
 *
 */
public interface IUserIdProvider {
  /**
   * Maps an Orchestrator user token to the plugin's user id.
   */
  String getUserId(final IUserToken userToken);
}
