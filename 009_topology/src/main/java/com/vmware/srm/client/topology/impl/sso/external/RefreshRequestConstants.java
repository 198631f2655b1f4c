package com.vmware.srm.client.topology.impl.sso.external;

/**
 * Form field name under which the refresh request sends the refresh token.
 */
public class RefreshRequestConstants {
    /**
     * Refresh token request parameter.
     */
    public static final String REFRESH_TOKEN = "refresh_token";

    private RefreshRequestConstants() {
        // Hide the constructor.
    }
}
