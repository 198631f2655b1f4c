/*
 * Talks to one vCenter server over the vim binding (version15). It logs in by signing the session
 * manager's request with the token's private key and SAML token. Liveness is probed with a
 * currentTime call, and failures in login, liveness and logout become wrapped runtime exceptions,
 * false, or log messages.
 */
package com.vmware.srm.o11n.connection.impl.cis;

import com.vmware.srm.o11n.connection.ISamlTokenAndPrivateKey;
import com.vmware.srm.o11n.connection.impl.AbstractServer;
import com.vmware.srm.o11n.exception.ExceptionsDecorator;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.binding.vim.version.internal.version15;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.core.Stub;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.security.impl.SignInfoImpl;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CisVcServer extends AbstractServer {
   private static final Logger _logger = LoggerFactory.getLogger(CisVcServer.class);

   public CisVcServer(URI uri) {
      super(uri, version15.class);
   }

   @Override
   public void login(ISamlTokenAndPrivateKey token, boolean local) {
      // A null token is rejected before any call reaches the server.
      if (token == null) {
         throw ExceptionsDecorator.getRuntimeException("No credentials found for VC server %s", getServerUri());
      }

      try {
         SessionManager sessionManager = getSessionManager();
         RequestContextImpl rc = new RequestContextImpl();
         SamlToken samlToken = (SamlToken) token.getSamlToken();
         // The signing info attached to the stub's request context authenticates loginByToken,
         // which is called with null as its only argument.
         rc.setSignInfo(new SignInfoImpl(token.getPrivateKey(), samlToken));
         ((Stub) sessionManager)._setRequestContext(rc);
         sessionManager.loginByToken(null);
      } catch (Exception e) {
         // Any failure is wrapped with the server URI, including a token whose SAML token is not a
         // SamlToken.
         throw ExceptionsDecorator.getRuntimeException(e, "Failed to authenticate to VC server %s.", getServerUri());
      }
   }

   @Override
   public ServiceInstance getServiceInstance() {
      return createStub(ServiceInstance.class);
   }

   @Override
   public boolean isServerAlive() {
      try {
         // NotAuthenticated on currentTime maps to false, and any other failure is wrapped and
         // rethrown.
         getServiceInstance().currentTime();
         return true;
      } catch (NotAuthenticated e) {
         return false;
      } catch (Exception ex) {
         throw ExceptionsDecorator.getRuntimeException(ex, "Failed to connect to VC server %s.", getServerUri());
      }
   }

   @Override
   public String  getServerGuid() {
      return getServiceInstance().getContent().getAbout().getInstanceUuid();
   }

   @Override
   public void logout() {
      try {
         SessionManager sessionManager = getSessionManager();
         sessionManager.logout();
      } catch (NotAuthenticated e) {
         _logger.info("Failed to logout VC server " + getServerUri());
      } catch (Exception e) {
         _logger.warn("Failed to logout VC server " + getServerUri(), e);
      }
   }

   private SessionManager getSessionManager() {
      ServiceInstance serviceInstance = getServiceInstance();
      // The session manager reference is read from the service content on each call.
      return createStub(SessionManager.class, serviceInstance.getContent().getSessionManager());
   }
}
