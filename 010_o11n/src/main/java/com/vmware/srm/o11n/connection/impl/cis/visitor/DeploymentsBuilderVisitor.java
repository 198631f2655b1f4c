package com.vmware.srm.o11n.connection.impl.cis.visitor;

import ch.dunes.vso.sdk.ssl.ISslService;

import com.vmware.srm.o11n.connection.IDeployment;
import com.vmware.srm.o11n.connection.ISamlTokenAndPrivateKey;
import com.vmware.srm.o11n.connection.IServer;
import com.vmware.srm.o11n.connection.impl.cis.CisVcServer;
import com.vmware.srm.o11n.connection.impl.cis.CommonCisDeployment;
import com.vmware.srm.o11n.connection.impl.cis.FederatedCisDeployment;
import com.vmware.srm.o11n.connection.impl.cis.LsClient;
import com.vmware.vim.binding.drextapi.RemoteSite;
import com.vmware.vim.binding.drextapi.ServiceInstance;
import com.vmware.vim.binding.drextapi.fault.RemoteSiteNotEnabled;
import com.vmware.vim.binding.lookup.ServiceRegistration;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds one deployment per visited extension, keyed by deployment ID. A repeated ID replaces the
 * earlier entry.
 */
public class DeploymentsBuilderVisitor implements IDeploymentsVisitor {
    private static final Logger _logger = LoggerFactory.getLogger(DeploymentsBuilderVisitor.class);
    private static final String SEPARATOR = "_";

    Map<String, IDeployment> deploymentsMap = new HashMap<String, IDeployment>();

    @Override
    public void visitDeployment(String extensionKey, IServer localSrmServer, URI vcUri,
            String serviceInstanceId, ServiceRegistration lsClient,
            ISamlTokenAndPrivateKey ssoTokenAndKey, ISslService sslService) {
        IServer vcServer = new CisVcServer(vcUri);
        // compose a deployment ID used to construct the PlatformCommand objects
        String deploymentId = new String(serviceInstanceId + SEPARATOR + extensionKey);
        // login to servers using the plugin user token
        vcServer.login(ssoTokenAndKey, true);
        // Both logins must come before getRemoteSite, which queries the local SRM service
        // instance.
        localSrmServer.login(ssoTokenAndKey, true);
        // retrieve the paired remote site
        RemoteSite remoteSite = getRemoteSite(localSrmServer);
        // Get remote LS URI
        URI remoteLsUri = getRemoteLSUri(remoteSite, deploymentId);
        // Get remote VC URI
        URI remoteVcUri = getRemoteVcUri(remoteLsUri, remoteSite, deploymentId);
        // If paired SRM server is already registered in local LS we are in federated mode
        boolean isFederatedMode = isFederatedMode(lsClient, remoteSite);

        // Null when there is no paired site or when the remote LS or VC lookup failed. Both
        // deployment types accept a null remote VC server and URIs.
        IServer remoteVcServer = remoteVcUri != null ? new CisVcServer(remoteVcUri) : null;
        IDeployment deployment;
        if (isFederatedMode) {
            // TODO: the plugin tries to login on peer VC server in order to get its extension key. In some cases
            // login will fail due to federated SSO environment.
            deployment = new FederatedCisDeployment(ssoTokenAndKey, vcServer, localSrmServer,
                    remoteVcServer, deploymentId, remoteLsUri, remoteVcUri);
        } else {
            // TODO: the plugin tries to re-login on the fly. This re-login won't happen
            // in case of SAML token expiration. In this case the plugin needs to be restarted.
            deployment = new CommonCisDeployment(ssoTokenAndKey, vcServer, localSrmServer, remoteVcServer,
                    deploymentId, remoteLsUri, remoteVcUri, sslService);
        }

        deploymentsMap.put(deploymentId, deployment);
    }

    /**
     * Returns the deployments map constructed after visiting the current Solution
     *
     * @return the deployments keyed by deployment ID
     */
    public Map<String, IDeployment> getDeploymentsMap() {
        // Returns the live map, not a copy.
        return deploymentsMap;
    }

    /**
     * Retrieves the remote VC Uri
     *
     * @param remoteLsUri
     * @param remoteSite
     * @param deploymentId
     * @return the remote VC URI, or null if it can not be retrieved
     */
    private URI getRemoteVcUri(URI remoteLsUri, RemoteSite remoteSite, String deploymentId) {
        URI remoteVcUri = null;

        // Without both a remote LS URI and a paired site there is nothing to look up, and the
        // result is null.
        if ( (remoteLsUri != null) && (remoteSite != null) ) {
            String vcUuid = null;
            try {
                vcUuid = remoteSite.getVcInstanceUuid();
                ServiceRegistration.Info vcServiceInfo = LsClient.getVcServiceInfo(remoteLsUri, vcUuid);
                if (vcServiceInfo == null) {
                    _logger.warn("No remote VC with UUID {}", vcUuid);
                    return null;
                }
                // Only the first endpoint of the VC registration is used. An empty endpoint array
                // throws here, is caught below, and gives null.
                ServiceRegistration.Endpoint endpoint = vcServiceInfo.getServiceEndpoints()[0];
                remoteVcUri = endpoint.getUrl();
            } catch (Exception e) {
                // Remote VC could be down
                _logger.warn("Can not retrieve remote VC URL with UUID {} from LS {}.", vcUuid, remoteLsUri, e);
            }
        }
        return remoteVcUri;
    }

    /**
     * Retrieves the remote LS Uri
     *
     * @param remoteSite
     * @param deploymentId
     * @return the remote LS URI, or null if there is no remote site or the URI is invalid
     */
    private URI getRemoteLSUri(RemoteSite remoteSite, String deploymentId) {
        if (remoteSite == null) {
            return null;
        }
        try {
            return new URI(remoteSite.getLkpUrl());
        } catch (URISyntaxException e) {
            _logger.warn("LS URI for remote Site {} has incorect syntax." , remoteSite.getName(), e);
            return null;
        }
    }

    /**
     * Returns remote Site
     *
     * @param localSrmServer
     * @return the paired site, or null if none is enabled
     */
    private RemoteSite getRemoteSite(IServer localSrmServer) {
        // The cast assumes the local server is an SRM server already logged in, which
        // visitDeployment does beforehand.
        ServiceInstance serviceInstance = (ServiceInstance) localSrmServer.getServiceInstance();
        RemoteSite remoteSite = null;
        try {
            // What happens if the recoverySite is unreacheble. Will this method return null?
            remoteSite = serviceInstance.getPairedSite();
        } catch (RemoteSiteNotEnabled e) {
            _logger.warn("No remote Site found.", e);
        }
        return remoteSite;
    }

    /**
     * Checks if provided VC is in a federated SSO environment
     *
     * @param localLsClient
     * @param remoteSite
     * @return true if the paired SRM is registered in the local LS
     */
    private boolean isFederatedMode(ServiceRegistration localLsClient, RemoteSite remoteSite) {
        // With no paired site the mode is non-federated, without querying the Lookup Service.
        if (remoteSite == null) {
            return false;
        }

        // Known limitation: we can not differentiate a scenario when there is no pairing SRM or the paired SRM is not
        // registered in local LS.
        // In this case we start the plugin in non-federated mode, meaning that every time the pair SRM is registered
        // in local LS, the plugin must be restarted (by toggling the SRM service).

        ServiceRegistration.ServiceType srmType = new ServiceRegistration.ServiceType("com.vmware.dr", "vcDr");
        ServiceRegistration.Filter filter = new ServiceRegistration.Filter();
        filter.setServiceType(srmType);

        // Lists every vcDr registration in the local Lookup Service, the local SRM included.
        ServiceRegistration.Info[] srmInfos = localLsClient.list(filter);
        if (ArrayUtils.isEmpty(srmInfos)) {
            // Throws rather than returning false, so no deployment is built for this extension
            // when the list is empty.
            throw new IllegalStateException("No SRM server registration found in Lookup service.");
        }

        // if paired SRM is registered in local LS then we can assume we are in federated mode.
        String pairSrmUuid = remoteSite.getUuid();
        for (ServiceRegistration.Info info : srmInfos) {
            // Federated mode is detected only by a local registration whose service ID equals the
            // paired site's UUID.
            if (info.getServiceId().equals(pairSrmUuid)) {
                return true;
            }
        }

        return false;
    }
}
