/*
 * Jackson binding target for the refresh endpoint's JSON body. Jackson finds the expected keys,
 * samlTokenAsXml and refreshToken, from the setter names.
 */
package com.vmware.srm.client.topology.impl.sso.external;

public class RefreshTokenResponse {
    /**
     * SAML token as XML.
     */
    private String _samlTokenAsXml;

    /*
      Refresh token
     */
    private String _refreshToken;

    public String getSamlTokenAsXml() {
        return _samlTokenAsXml;
    }

    public void setSamlTokenAsXml(String samlTokenAsXml) {
        _samlTokenAsXml = samlTokenAsXml;
    }

    public String getRefreshToken() {
        return _refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        _refreshToken = refreshToken;
    }
}
