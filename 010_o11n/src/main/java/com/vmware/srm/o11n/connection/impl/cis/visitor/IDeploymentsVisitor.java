package com.vmware.srm.o11n.connection.impl.cis.visitor;

import ch.dunes.vso.sdk.ssl.ISslService;

import com.vmware.srm.o11n.connection.ISamlTokenAndPrivateKey;
import com.vmware.srm.o11n.connection.IServer;
import com.vmware.vim.binding.lookup.ServiceRegistration;

import java.net.URI;

/**
 * Method is called while visiting the extension registered in LS of local VC and builds a deployment.
 */
public interface IDeploymentsVisitor {
    /**
     * Minimum parameters the plugin needs to create the deployment are
     *
     * @param key
     * @param localSrmServer
     * @param vcUri
     * @param siUuid
     * @param lsClient
     * @param ssoTokenAndKey
     * @param sslService
     */
    void visitDeployment(String key, IServer localSrmServer, URI vcUri,
            String siUuid, ServiceRegistration lsClient, ISamlTokenAndPrivateKey ssoTokenAndKey,
            ISslService sslService);

}
