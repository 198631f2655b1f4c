/*
 * Handles only tokens whose credentials are a SAML token and takes the user id from the SAML
 * subject's name; extractUserId relies on isApplicable having returned true, otherwise the cast
 * fails.
 */
package com.vmware.srm.o11n.connection.impl;

import ch.dunes.vso.sdk.api.IUserToken;

import com.vmware.srm.o11n.connection.IUserIdExtractor;
import com.vmware.vim.sso.client.SamlToken;

public class SamlUserIdExtractor implements IUserIdExtractor {

    @Override
    public boolean isApplicable(IUserToken token) {
        return token.getCredentials() instanceof SamlToken;
    }

    @Override
    public String extractUserId(IUserToken token) {
        SamlToken samlToken = (SamlToken) token.getCredentials();

        return samlToken.getSubject().getName();
    }

}
