package com.vmware.srm.o11n.connection;

import ch.dunes.vso.sdk.api.ISamlToken;

import java.security.PrivateKey;

/**
 *
 * ISamlTokenAndPrivateKey is an extension of SAML Token to also be able to store the matching
 * private key.
 *
 */
public interface ISamlTokenAndPrivateKey extends ISamlToken {
  /**
   * The private key that matches the token.
   */
  PrivateKey getPrivateKey();
}
