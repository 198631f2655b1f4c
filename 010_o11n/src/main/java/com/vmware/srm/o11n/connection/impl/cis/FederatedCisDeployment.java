/*
 * A deployment for a remote VC in federated mode, where the remote servers are reached with the
 * local site's user token instead of a username and password. Login runs in the constructor, right
 * after the base constructor. It connects the remote VC only when that VC is not alive, then
 * always refreshes the remote SRM. Supplying explicit credentials is rejected with a runtime
 * exception.
 */
package com.vmware.srm.o11n.connection.impl.cis;

import com.vmware.srm.o11n.connection.ISamlTokenAndPrivateKey;
import com.vmware.srm.o11n.connection.IServer;
import com.vmware.srm.o11n.exception.ExceptionsDecorator;

import java.net.URI;

public class FederatedCisDeployment extends AbstractDeployment {


    public FederatedCisDeployment(ISamlTokenAndPrivateKey localSitesUserToken,
            IServer localVcServer,
            IServer localSrmServer,
            IServer remoteVcServer,
            String deploymentId,
            URI remoteLsUri,
            URI remoteVcUri) {
        super(localSitesUserToken, localVcServer, localSrmServer, remoteVcServer, deploymentId, remoteLsUri, remoteVcUri);
        loginRemoteServer();
    }

    @Override
    public void loginRemoteServers(String username, String password) {
        throw ExceptionsDecorator.getRuntimeException("Remote VC is in federated mode, the login is automatical!");
    }

    @Override
    protected void loginRemoteServer() {
        if (!guardedGetRemoteVcServer().isServerAlive()) {
            connectRemoteVc();
        }
        refreshRemoteSrm();
    }

    @Override
    protected ISamlTokenAndPrivateKey getRemoteCredentials() {
        return _localSitesUserToken;
    }

}
