/*
 * Deployment whose remote credentials are a renewable SAML token obtained from the remote SSO with
 * a username and password. loginRemoteServers sets the token once, starts its renewal, then
 * connects the remote VC and logs the local SRM into the remote site. destroy stops the token
 * before closing the servers.
 */
package com.vmware.srm.o11n.connection.impl.cis;

import ch.dunes.vso.sdk.ssl.ISslService;

import com.vmware.srm.o11n.connection.ISamlTokenAndPrivateKey;
import com.vmware.srm.o11n.connection.IServer;
import com.vmware.srm.o11n.exception.ExceptionsDecorator;
import com.vmware.srm.o11n.util.Util;

import java.net.URI;
import java.util.concurrent.atomic.AtomicReference;

public class CommonCisDeployment extends AbstractDeployment {

   private final AtomicReference<RenewableSamlToken> _remoteCredentials;
   private ISslService _sslService;

   public CommonCisDeployment(ISamlTokenAndPrivateKey localSitesUserToken,
                              IServer localVcServer,
                              IServer localSrmServer,
                              IServer remoteVcServer,
                              String  deploymentId,
                              URI remoteLsUri,
                              URI remoteVcUri,
                              ISslService sslService) {
      super(
         localSitesUserToken,
         localVcServer,
         localSrmServer,
         remoteVcServer,
         deploymentId,
         remoteLsUri,
         remoteVcUri
      );
      _remoteCredentials = new AtomicReference<>();
      _sslService = sslService;
   }

   @Override
   public void loginRemoteServers(String username, String password) {
      // This early check fails fast. The compareAndSet below is what rejects a concurrent second
      // login.
      if(getRemoteCredentials() != null) {
         throw ExceptionsDecorator.getRuntimeException("Can not run login operation repeatedly.");
      }

      // Ensures the local VC and SRM sessions exist before the remote SSO is contacted.
      getLocalSrmServer();

      SSOClient remoteSsoClient = Util.getSsoClient(_sslService, _remoteLsUri, username, password);
      RenewableSamlToken remoteCredentials = new RenewableSamlToken(remoteSsoClient);

      if(_remoteCredentials.compareAndSet(null, remoteCredentials)) {
         // Only the caller that installed the token starts its renewal. A token built by a caller
         // that lost the race is never started.
         remoteCredentials.start();
      } else {
         throw ExceptionsDecorator.getRuntimeException("Can not run login operation repeatedly.");
      }

      getRemoteVcServerInternal();
      refreshRemoteSrm();
   }

   @Override
   protected void loginRemoteServer() {
      // Called by getLocalSrmServer after the local SRM reconnects. Without remote credentials
      // there is no remote-site session to restore.
      if (getRemoteCredentials() != null) {
         refreshRemoteSrm();
      }
   }

   @Override
   public void destroy() {
      RenewableSamlToken remoteCredentials = getRemoteCredentials();
      if (remoteCredentials != null) {
         // The token is destroyed before super.destroy logs out and disconnects the servers.
         remoteCredentials.destroy();
      }
      super.destroy();
   }

   @Override
   protected RenewableSamlToken getRemoteCredentials() {
      return  _remoteCredentials.get();
   }
}
