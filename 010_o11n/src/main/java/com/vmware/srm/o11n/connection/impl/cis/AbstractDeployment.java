/*
 * Holds the servers of one deployment: a local VC and SRM plus an optional remote VC. Each getter
 * checks liveness and logs in again, using the local site token or the remote credentials a
 * subclass supplies. Each getter first calls the previous one, so the order is always local VC,
 * then local SRM, then remote VC. getRemoteSrmServer finds the paired SRM through the remote
 * lookup service and returns a newly logged-in server, or null.
 */
package com.vmware.srm.o11n.connection.impl.cis;

import com.vmware.srm.o11n.connection.IDeployment;
import com.vmware.srm.o11n.connection.ISamlTokenAndPrivateKey;
import com.vmware.srm.o11n.connection.IServer;
import com.vmware.srm.o11n.exception.ExceptionsDecorator;
import com.vmware.vim.binding.drextapi.ServiceInstance;
import com.vmware.vim.binding.drextapi.fault.RemoteSiteNotEnabled;
import com.vmware.vim.binding.lookup.ServiceRegistration;

import java.net.URI;

import org.apache.commons.lang.ArrayUtils;

public abstract class AbstractDeployment implements IDeployment {

   protected final String _deploymentId;
   protected final IServer _localVcServer;
   protected final IServer _localSrmServer;
   protected final ISamlTokenAndPrivateKey _localSitesUserToken;

   private final IServer _remoteVcServer;
   protected final URI _remoteLsUri;
   private final URI _remoteVcUri;

   public AbstractDeployment(ISamlTokenAndPrivateKey localSitesUserToken,
                              IServer localVcServer,
                              IServer localSrmServer,
                              IServer remoteVcServer,
                              String deploymentId,
                              URI remoteLsUri,
                              URI remoteVcUri) {
      _localSitesUserToken = localSitesUserToken;
      _deploymentId = deploymentId;
      _localVcServer = localVcServer;
      _localSrmServer = localSrmServer;
      _remoteVcServer = remoteVcServer;
      _remoteLsUri = remoteLsUri;
      _remoteVcUri = remoteVcUri;
   }

   @Override
   public String getId() {
      return _deploymentId;
   }

   @Override
   public IServer getLocalVcServer() {
      if (! _localVcServer.isServerAlive()) {
         connectLocalVc();
      }
      return _localVcServer;
   }

   @Override
   public IServer getLocalSrmServer() {
      // Called only for its reconnect side effect, so the local VC session exists before the SRM
      // is touched.
      getLocalVcServer();
      if (! isSrmAlive(_localSrmServer)) {
         connectLocalSrm();
         // After the local SRM reconnects, the subclass hook can restore the remote-site session
         // on it.
         loginRemoteServer();
      }
      return _localSrmServer;
   }

   @Override
   public IServer getRemoteVcServer() {
      // Remote credentials exist only after the subclass has logged in to the remote site, and
      // without them the remote VC cannot be reconnected.
      if (getRemoteCredentials() == null) {
         throw ExceptionsDecorator.getRuntimeException("No credentials found for remote site: " + _remoteVcUri);
      }
      return getRemoteVcServerInternal();
   }

   @Override
   public ISamlTokenAndPrivateKey getLocalSiteUserToken() {
      return _localSitesUserToken;
   }

   @Override
   public IServer getRemoteSrmServer() {
      ServiceRegistration registration = LsClient.getServiceRegistration(getRemoteLsUri());

      // get serviceRegistration nodeId for VC
      IServer helperVcServer = new CisVcServer(getRemoteVcUri());
      // A temporary server built from the remote VC URI is used only to read its instance GUID,
      // and it is disconnected at once.
      String serviceInstanceId = helperVcServer.getServerGuid();
      helperVcServer.disconnect();
      ServiceRegistration.Info vcServiceInfo = LsClient.getVcServiceInfo(getRemoteLsUri(), serviceInstanceId);
      if (vcServiceInfo == null) {
         return null;
      }
      String nodeId = vcServiceInfo.getNodeId();
      if (nodeId == null) {
         return null;
      }

      // The UUID of the local SRM's paired site tells which SRM registration on the VC's node is
      // the remote one. RemoteSiteNotEnabled is wrapped and rethrown.
      ServiceInstance serviceInstance= (ServiceInstance) getLocalSrmServer().getServiceInstance();
      String remoteSrmGuid;

      try {
         remoteSrmGuid = serviceInstance.getPairedSite().getUuid();
      }
      catch (RemoteSiteNotEnabled notEnabledEx){
         // The fault itself is wrapped and rethrown.
         throw new RuntimeException(notEnabledEx);
      }

      // Lists the services on the remote VC's node that expose a vmomi endpoint of type
      // com.vmware.dr.extApi.
      ServiceRegistration.Info[] vcDrInfo = registration.list(
         new ServiceRegistration.Filter(
            null,
            nodeId,
            null,
            new ServiceRegistration.EndpointType("vmomi", "com.vmware.dr.extApi"))
      );

      if (vcDrInfo == null) {
         return null;
      }

      for (ServiceRegistration.Info service : vcDrInfo) {
         if (service.serviceId.equals(remoteSrmGuid)) {
            if (ArrayUtils.isEmpty(service.getServiceEndpoints())) {
               return null;
            }
            // Only the first endpoint URL of the matching registration is used.
            URI uri = service.getServiceEndpoints()[0].getUrl();
            final IServer remoteSrmServer = new CisSrmServer(uri);
            // The remote credentials log in as the server's own user (local=true). The local site
            // token is then used for its remote-site login.
            remoteSrmServer.login(getRemoteCredentials(), true);
            remoteSrmServer.login(getLocalSiteUserToken(), false);
            return remoteSrmServer;
         }
      }
      return null;
   }

   protected IServer getRemoteVcServerInternal() {
      // Reconnects the local VC and SRM first, keeping the required order.
      getLocalSrmServer();
      IServer remoteVcServer = guardedGetRemoteVcServer();
      if (! remoteVcServer.isServerAlive()) {
         connectRemoteVc();
      }
      return remoteVcServer;
   }

   @Override
   public void refreshRemoteSrm() {
      connectRemoteSrm();
   }

   protected abstract void loginRemoteServer();

   protected abstract ISamlTokenAndPrivateKey getRemoteCredentials();

   private boolean isSrmAlive(IServer srmServer) {
      if (srmServer.isServerAlive()) {
         return true;
      }
      return false;
   }


   @Override
   public void destroy() {
      // The remote VC is optional. Servers are logged out and disconnected remote first, then the
      // local SRM, then the local VC.
      if (_remoteVcServer != null) {
         _remoteVcServer.logout();
         _remoteVcServer.disconnect();
      }
      _localSrmServer.logout();
      _localSrmServer.disconnect();

      _localVcServer.logout();
      _localVcServer.disconnect();
   }

   private void connectLocalVc() {
      _localVcServer.login(_localSitesUserToken, true);
   }

   private void connectLocalSrm() {
      _localSrmServer.login(_localSitesUserToken, true);
   }

   protected void connectRemoteVc() {
      // The remote VC is logged in with the remote credentials and local=false.
      guardedGetRemoteVcServer().login(getRemoteCredentials(), false);
   }

   protected IServer guardedGetRemoteVcServer()  {
      if (_remoteVcServer == null) {
         throw ExceptionsDecorator.getRuntimeException("Remote VC is not initialized");
      }
      return _remoteVcServer;
   }

   @Override
   public URI getRemoteLsUri() {
      return _remoteLsUri;
   }

   @Override
   public URI getRemoteVcUri() {
      if (_remoteVcUri == null) {
         throw ExceptionsDecorator.getRuntimeException("Remote VC is not initialized");
      }
      return _remoteVcUri;
   }

   @Override
   public URI getLocalSrmUri() {
      return _localSrmServer.getServerUri();
   }

   private void connectRemoteSrm() {
      // The local SRM performs the remote-site login with the remote credentials (local=false),
      // and refreshRemoteSrm triggers it.
      _localSrmServer.login(getRemoteCredentials(), false);
   }
}
