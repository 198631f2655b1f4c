/*
 * Builds the SRM deployments for a managed session when the session activates, and tears them down
 * when it deactivates. For each configured local site it gets a renewable user token and walks
 * every VC host from the VC plugin configuration. It resolves each VC to its lookup-service node
 * by service instance id, lists the SRM extension API endpoints registered on that node, and hands
 * each one, with the token, to a builder visitor. Site tokens that no deployment references are
 * released at once. The others stay with their deployments until destroyDeployments. Failures are
 * logged per site, per VC and per SRM server, so one bad entry does not stop the rest.
 */
package com.vmware.srm.o11n.connection.impl.cis;

import ch.dunes.vso.sdk.endpoints.IEndpointConfigurationService;
import ch.dunes.vso.sdk.ssl.ISslService;

import com.vmware.srm.o11n.connection.Deployments;
import com.vmware.srm.o11n.connection.IDeployment;
import com.vmware.srm.o11n.connection.IDeploymentsInitializer;
import com.vmware.srm.o11n.connection.ILocalSitesConfiguration;
import com.vmware.srm.o11n.connection.ILocalSitesConfiguration.ConfigurationInfo;
import com.vmware.srm.o11n.connection.ILocalUserTokenInitializer;
import com.vmware.srm.o11n.connection.IManagedSession;
import com.vmware.srm.o11n.connection.ISamlTokenAndPrivateKey;
import com.vmware.srm.o11n.connection.IServer;
import com.vmware.srm.o11n.connection.ISessionListener;
import com.vmware.srm.o11n.connection.impl.cis.visitor.DeploymentsBuilderVisitor;
import com.vmware.srm.o11n.connection.impl.cis.visitor.IDeploymentsVisitor;
import com.vmware.srm.o11n.connection.impl.vcplugin.VcPluginConfigParser;
import com.vmware.srm.o11n.connection.impl.vcplugin.VirtualInfrastructureVC;
import com.vmware.srm.o11n.exception.ExceptionsDecorator;
import com.vmware.srm.o11n.model.Inventory;
import com.vmware.vim.binding.drextapi.fault.NoPermission;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.binding.lookup.ServiceRegistration.Attribute;
import com.vmware.vim.binding.lookup.ServiceRegistration.EndpointType;
import com.vmware.vim.binding.lookup.ServiceRegistration.Filter;
import com.vmware.vim.binding.lookup.ServiceRegistration.Info;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * Serves both as the initializer that callers invoke and as a session listener; the injected
 * fields below are filled by Spring before any callback can use them.
 */
public class DeploymentsInitializer implements IDeploymentsInitializer, ISessionListener {

    private static final Logger logger = LoggerFactory.getLogger(DeploymentsInitializer.class);

    @Autowired
    private ILocalSitesConfiguration _localSitesConfiguration;

    @Autowired
    private IEndpointConfigurationService _endpointConfigurationService;

    @Autowired
    private ILocalUserTokenInitializer _localUserTokenInitializer;

    @Autowired
    private ApplicationContext _applicationContext;

    @Autowired
    private ISslService _sslService;

    @Override
    public void sessionActivated(IManagedSession session) {
        Deployments deployments = null;
        try {
            deployments = initializeDeployments();
            deployments.getInventory().setSession(session);
        } catch (RuntimeException e) {
            logger.warn("Initialization of deployments was unsuccessful", e);
        }
        session.setDeployments(deployments);
    }

    @Override
    public void sessionDeactivated(IManagedSession session) {
        // The session is detached from its deployments before they are destroyed, so it no longer
        // refers to them while their deployments and tokens are released.
        Deployments deployments = session.getDeployments();
        session.setDeployments(null);
        destroyDeployments(deployments);
    }

    private Deployments initializeDeployments() {
        // The Inventory comes from the Spring context on every build and goes into the resulting
        // Deployments in all cases, even when no site is configured.
        Inventory inventory = _applicationContext.getBean(Inventory.class);

        Collection<ConfigurationInfo> configurationInfo;
        try {
            configurationInfo = _localSitesConfiguration.getConfigurationInfo();
        } catch (IOException e) {
            // The checked IOException is turned into a runtime exception, which sessionActivated
            // catches and logs.
            throw ExceptionsDecorator.getRuntimeException(e);
        }

        // A missing or empty site list gives a Deployments with the inventory but a null map, the
        // same shape returned when sites exist but yield no deployment.
        if (configurationInfo == null || configurationInfo.isEmpty()) {
            logger.warn("Local Sites not configured");
            return new Deployments(inventory, null /* deploymentsMap */);
        }

        // One visitor collects deployments across all sites, so its map holds entries from every
        // iteration, not only the current site.
        DeploymentsBuilderVisitor deploymentsVisitor = new DeploymentsBuilderVisitor();
        for (ConfigurationInfo localSiteCfg : configurationInfo) {
            ISamlTokenAndPrivateKey localUserToken = null;
            try {
                // If token creation throws, localUserToken is still null, so the catch block has
                // nothing to release.
                localUserToken = _localUserTokenInitializer.initializeUserToken(localSiteCfg, _sslService);
                URI localLsUri = localSiteCfg.getLookupServiceURI();
                acceptDeployments(localUserToken, localLsUri, deploymentsVisitor);
                // The lambda below needs an effectively final variable, and localUserToken is
                // reassigned, so the token is copied here.
                ISamlTokenAndPrivateKey siteToken = localUserToken;
                // Deployments are matched to the token by reference. If no deployment from this
                // site or an earlier one holds this exact token, it was never handed out.
                // localUserToken is cleared before the release, so the catch block cannot release
                // the token a second time if destroyUserToken throws.
                if (deploymentsVisitor.getDeploymentsMap().values().stream()
                        .noneMatch(deployment -> deployment.getLocalSiteUserToken() == siteToken)) {
                    // no deployment holds this token, so it is released now
                    localUserToken = null;
                    _localUserTokenInitializer.destroyUserToken(siteToken);
                }
            } catch (Exception e) {
                // log but not rethrow, so the remaining local sites are still processed;
                // the token of the failed site is released here, tokens held by deployments in destroyDeployments()
                if (localUserToken != null) {
                    _localUserTokenInitializer.destroyUserToken(localUserToken);
                }
                logger.warn("There is some error during loading local configuration.", e);
            }
        }

        // An empty map is turned into null, so callers see null rather than an empty map when
        // nothing was built.
        return new Deployments(inventory, deploymentsVisitor.getDeploymentsMap().isEmpty() ? null : deploymentsVisitor
                .getDeploymentsMap());
    }

    @Override
    public List<URI> getLocalSrmUris(URI localLsUri) {
        List<URI> localSrmUris = new ArrayList<URI>();
        for (IServer localSrmServer : getLocalSrmServers(localLsUri)) {
            localSrmUris.add(localSrmServer.getServerUri());
        }
        return localSrmUris;
    }

    private Collection<IServer> getLocalSrmServers(URI localLsUri) {
        Collection<IServer> srmServers = new ArrayList<IServer>();
        VcPluginConfigParser configParser = new VcPluginConfigParser(_endpointConfigurationService);
        // The set exists only for this call, so a node reached through two configured VC hosts
        // with the same service instance id is listed once.
        Set<InfraNodeInfo> infraNodeInfoSet = new HashSet<InfraNodeInfo>();
        for (VirtualInfrastructureVC vcHost : configParser.getVcHosts()) {
            try {
                // An exception for one VC is logged and the loop goes on with the next VC host.
                srmServers.addAll(getLocalSrmServers(infraNodeInfoSet, localLsUri, vcHost.getVcUri()));
            } catch (Exception e) {
                // log but not rethrow
                logger.warn("There is some error during loading local configuration.", e);
            }
        }
        return srmServers;
    }

    private Collection<IServer> getLocalSrmServers(Set<InfraNodeInfo> infraNodeInfoSet, URI localLsUri, URI vcUri) {
        Collection<IServer> srmServers = new ArrayList<IServer>();
        // Null means the node was already seen, was not found in the lookup service, or has no SRM
        // servers.
        InfraNodeInfo infraNodeInfo = prepateInfraNodeInfo(infraNodeInfoSet, vcUri, localLsUri);
        if (infraNodeInfo != null) {
            srmServers.addAll(infraNodeInfo.localSrmServers.values());
        }
        return srmServers;
    }

    private void acceptDeployments(ISamlTokenAndPrivateKey userToken, URI localLsUri,
            IDeploymentsVisitor deploymentsVisitor) {
        VcPluginConfigParser configParser = new VcPluginConfigParser(_endpointConfigurationService);

        // Deduplicates nodes within one site's pass only; each site and each call starts with an
        // empty set.
        Set<InfraNodeInfo> infraNodeInfoSet = new HashSet<InfraNodeInfo>();
        for (VirtualInfrastructureVC vcHost : configParser.getVcHosts()) {
            try {
                // Any exception other than the NoPermission handled inside ends the work for this
                // VC, including SRM servers not yet visited, and the loop moves to the next VC
                // host.
                acceptDeployment(infraNodeInfoSet, vcHost.getVcUri(), localLsUri, userToken, deploymentsVisitor);
            } catch (Exception e) {
                // log but not rethrow
                logger.warn("There is some error during loading local configuration.", e);
            }
        }
    }

    private void acceptDeployment(Set<InfraNodeInfo> infraNodeInfoSet, URI vcUri, URI localLsUri,
            ISamlTokenAndPrivateKey userToken, IDeploymentsVisitor deploymentsVisitor) {
        InfraNodeInfo infraNodeInfo = prepateInfraNodeInfo(infraNodeInfoSet, vcUri, localLsUri);
        if (infraNodeInfo != null) {
            for (Entry<String, IServer> entry : infraNodeInfo.localSrmServers.entrySet()) {
                try {
                    // Whether the visitor builds a deployment that keeps this token decides
                    // whether initializeDeployments keeps the token alive or releases it.
                    deploymentsVisitor.visitDeployment(entry.getKey(), entry.getValue(), vcUri,
                            infraNodeInfo.serviceInstanceId, infraNodeInfo.lsClient, userToken, _sslService);
                } catch (NoPermission e) {
                    // the user lacks privileges on this SRM server - skip it
                    logger.info("No permission for SRM server " + entry.getValue().getServerUri());
                }
            }
        }
    }

    private InfraNodeInfo prepateInfraNodeInfo(Set<InfraNodeInfo> infraNodeInfoSet, URI vcUri, URI localLsUri) {
        InfraNodeInfo infraNodeInfo = InfraNodeInfo.build(vcUri, localLsUri);
        // Adding to the set is the dedup step. Equality uses only the service instance id, so a
        // second node with the same id is turned away before any lookup-service query. A node is
        // added before its SRM servers are queried, so a node that turns out to have none still
        // blocks later duplicates.
        if (infraNodeInfo != null && infraNodeInfoSet.add(infraNodeInfo)) {
            return infraNodeInfo.setLocalSrmServers();
        }
        return null;
    }

    private static Map<String, IServer> createLocalSrmServers(ServiceRegistration lsClient, String nodeId) {
        // Lists services on the given node that expose a vmomi endpoint of type
        // com.vmware.dr.extApi, with service id and service type left open. A null list gives an
        // empty map.
        Info[] vcDrInfo = lsClient.list(new Filter(null, nodeId, null, new EndpointType("vmomi", "com.vmware.dr.extApi")));
        Map<String, IServer> result = new HashMap<String, IServer>();
        if (vcDrInfo == null) {
            return result;
        }
        // Services with no extensionKey attribute are skipped and the first endpoint's URL is
        // used. If two services both carry key k, the map keeps one entry for k, the later one.
        for (Info service : vcDrInfo) {
            String extensionKey = extractSrmExtensionKey(service);
            if (extensionKey != null) {
                URI uri = service.getServiceEndpoints()[0].getUrl();
                result.put(extensionKey, new CisSrmServer(uri));
            }
        }
        return result;
    }

    private static String extractSrmExtensionKey(Info service) {
        String extensionKey = null;
        for (Attribute attribute : service.getServiceAttributes()) {
            // The first attribute named extensionKey wins; any later one is ignored.
            if (attribute.key.equals("extensionKey")) {
                extensionKey = attribute.value;
                break;
            }
        }
        return extensionKey;
    }

    // Lookup service data of one VC node, identified by the VC service instance id.
    private static class InfraNodeInfo {
        private final URI localLsUri;
        private final ServiceRegistration lsClient;
        private final String serviceInstanceId;
        /**
         * Set by setLocalSrmServers and null until then; read only on instances that
         * setLocalSrmServers returned.
         */
        private Map<String, IServer> localSrmServers;

        private InfraNodeInfo(URI localLsUri, ServiceRegistration lsClient, String serviceInstanceId) {
            this.localLsUri = localLsUri;
            this.lsClient = lsClient;
            this.serviceInstanceId = serviceInstanceId;
        }

        /**
         * Finds the VC service in the lookup service by service instance id, then its node id,
         * then the SRM servers on that node. It returns this only when at least one SRM server is
         * found and null otherwise, and getVcServiceInfo throws if the service list itself is
         * null.
         */
        private InfraNodeInfo setLocalSrmServers() {
            Info vcServiceInfo = LsClient.getVcServiceInfo(localLsUri, serviceInstanceId);
            if (vcServiceInfo == null) {
                return null;
            }
            String nodeId = vcServiceInfo.getNodeId();
            if (nodeId == null) {
                return null;
            }
            Map<String, IServer> localSrmServers = createLocalSrmServers(lsClient, nodeId);
            this.localSrmServers = localSrmServers;
            return localSrmServers != null && !localSrmServers.isEmpty() ? this : null;
        }

        /**
         * Gets the cached lookup-service stub, then asks a short-lived VC server object for its
         * GUID and disconnects it right away. That GUID is the identity used by equals and
         * hashCode.
         */
        private static InfraNodeInfo build(URI vcUri, URI localLsUri) {
            ServiceRegistration lsClient = LsClient.getServiceRegistration(localLsUri);

            IServer helperVcServer = new CisVcServer(vcUri);
            String serviceInstanceId = helperVcServer.getServerGuid();
            helperVcServer.disconnect();
            return new InfraNodeInfo(localLsUri, lsClient, serviceInstanceId);
        }

        @Override
        public int hashCode() {
            // Hash and equality depend only on serviceInstanceId, so entries from different
            // lookup-service URIs with the same id count as one node. A null id hashes to 31 * 1 +
            // 0 = 31.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((serviceInstanceId == null) ? 0 : serviceInstanceId.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            InfraNodeInfo other = (InfraNodeInfo)obj;
            if (serviceInstanceId == null) {
                if (other.serviceInstanceId != null) {
                    return false;
                }
            } else if (!serviceInstanceId.equals(other.serviceInstanceId)) {
                return false;
            }
            return true;
        }

    }

    @Override
    public void destroyDeployments(Deployments deployments) {
        if (deployments == null) {
            return;
        }
        if (deployments.getDeployments() != null) {
            for (IDeployment deployment : deployments.getDeployments().values()) {
                deployment.destroy();
            }
            // release the local site user tokens held by the deployments
            _localUserTokenInitializer.destroyUserToken(deployments.getDeployments().values());
        }
    }

}
