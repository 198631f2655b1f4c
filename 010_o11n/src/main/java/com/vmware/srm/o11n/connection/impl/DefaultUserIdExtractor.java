/*
 * Accepts every token and uses the token's XML serialization as the user id.
 */
package com.vmware.srm.o11n.connection.impl;

import ch.dunes.vso.sdk.api.IUserToken;

import com.vmware.srm.o11n.connection.IUserIdExtractor;

public class DefaultUserIdExtractor implements IUserIdExtractor {

    @Override
    public boolean isApplicable(IUserToken token) {
        return true;
    }

    @Override
    public String extractUserId(IUserToken token) {
        return token.toXml();
    }

}
