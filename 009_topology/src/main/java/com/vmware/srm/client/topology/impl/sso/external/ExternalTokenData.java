/*
 * Holds one refresh result: the SAML token, the expiry read from the refresh token's claim, and
 * the refresh token to send in the next exchange.
 */
package com.vmware.srm.client.topology.impl.sso.external;

import com.vmware.vim.sso.client.SamlToken;

import java.util.Date;

public class ExternalTokenData {
    public final SamlToken samlToken;
    public final Date expirationTime;
    public final String refreshToken;

    public ExternalTokenData(SamlToken samlToken, Date expirationTime, String refreshToken) {
        this.samlToken = samlToken;
        this.expirationTime = expirationTime;
        this.refreshToken = refreshToken;
    }
}
