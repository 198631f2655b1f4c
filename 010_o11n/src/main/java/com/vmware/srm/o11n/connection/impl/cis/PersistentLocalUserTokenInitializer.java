/*
 * Creates and releases the renewable SAML tokens used as local site credentials. A token comes
 * from an SSO client built from the site's lookup-service URI, username and password. Its renewal
 * is started before the token is returned.
 */
package com.vmware.srm.o11n.connection.impl.cis;

import ch.dunes.vso.sdk.ssl.ISslService;

import com.vmware.srm.o11n.connection.IDeployment;
import com.vmware.srm.o11n.connection.ILocalSitesConfiguration.ConfigurationInfo;
import com.vmware.srm.o11n.connection.ILocalUserTokenInitializer;
import com.vmware.srm.o11n.connection.ISamlTokenAndPrivateKey;
import com.vmware.srm.o11n.util.Util;

import java.util.Collection;

public class PersistentLocalUserTokenInitializer implements ILocalUserTokenInitializer {

    @Override
    public ISamlTokenAndPrivateKey initializeUserToken(ConfigurationInfo configurationInfo, ISslService sslService) {
        SSOClient ssoClient = Util.getSsoClient(
                sslService,
                configurationInfo.getLookupServiceURI(),
                configurationInfo.getUsername(),
                configurationInfo.getPassword());
        RenewableSamlToken userToken = new RenewableSamlToken(ssoClient);
        userToken.start();

        return userToken;
    }

    @Override
    public void destroyUserToken(ISamlTokenAndPrivateKey userToken) {
        // Only RenewableSamlToken instances are released; null and other types are ignored.
        // Releasing the same token more than once is harmless, because its destroy acts only on
        // the first call.
        if (userToken != null && userToken instanceof RenewableSamlToken) {
            ((RenewableSamlToken)userToken).destroy();
        };
    }

    @Override
    public void destroyUserToken(Collection<IDeployment> deployments) {
        // Releases the token of each deployment in turn, so a token shared by several deployments
        // reaches destroyUserToken several times.
        for (IDeployment deployment : deployments) {
            ISamlTokenAndPrivateKey userToken = deployment.getLocalSiteUserToken();
            destroyUserToken(userToken);
        }
    }
}
