/*
 * Talks to one SRM server over the drextapi binding (version12) at the URI given at construction.
 * Every operation asks createStub for a new ServiceInstance stub. The getters for protection, vVol
 * replication, inventory mapping, recovery and storage read the service content and wrap the
 * referenced managed object in a typed stub. login either opens the server's own session or,
 * through the same server, a session with its paired remote site.
 */
package com.vmware.srm.o11n.connection.impl.cis;

import com.vmware.srm.o11n.connection.ISamlTokenAndPrivateKey;
import com.vmware.srm.o11n.connection.impl.AbstractServer;
import com.vmware.srm.o11n.exception.ExceptionsDecorator;
import com.vmware.vim.binding.drextapi.InventoryMapping;
import com.vmware.vim.binding.drextapi.Protection;
import com.vmware.vim.binding.drextapi.Recovery;
import com.vmware.vim.binding.drextapi.ServiceInstance;
import com.vmware.vim.binding.drextapi.ServiceInstanceContent;
import com.vmware.vim.binding.drextapi.Storage;
import com.vmware.vim.binding.drextapi.fault.AlreadyLoggedInFault;
import com.vmware.vim.binding.drextapi.fault.ConnectionDownFault;
import com.vmware.vim.binding.drextapi.fault.ConnectionLimitReached;
import com.vmware.vim.binding.drextapi.fault.RemoteSiteNotEnabled;
import com.vmware.vim.binding.drextapi.version.internal.version12;
import com.vmware.vim.binding.drextapi.vvol.VvolReplication;
import com.vmware.vim.binding.vim.fault.InvalidLocale;
import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.sso.client.SamlToken;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CisSrmServer extends AbstractServer {
   private static final Logger _logger = LoggerFactory.getLogger(CisSrmServer.class);

   public CisSrmServer(URI uri) {
      super(uri, version12.class);
   }

   @Override
   public void login(ISamlTokenAndPrivateKey token, boolean local) {
      try {
         ServiceInstance serviceInstance = getServiceInstance();
         if (local) {
            if (token == null) {
               throw ExceptionsDecorator.getRuntimeException("No credentials found for SRM server %s", getServerUri());
            }
            // A local login casts the token's SAML token to SamlToken and sends it as XML, while
            // the remote branch sends token.toXml() directly.
            SamlToken samlToken = (SamlToken) token.getSamlToken();
            serviceInstance.loginByToken(samlToken.toXml(), null);
         } else {
            if (token == null) {
               throw ExceptionsDecorator.getRuntimeException("No credentials found for peer of SRM server %s", getServerUri());
            }
            serviceInstance.loginRemoteSiteByToken(token.toXml(), null);
         }
      } catch (RemoteSiteNotEnabled | InvalidLogin | InvalidLocale | ConnectionDownFault |
              ConnectionLimitReached | NotAuthenticated e) {
         // Authentication and connection faults are wrapped in a runtime exception that names the
         // server URI.
         throw ExceptionsDecorator.getRuntimeException(e, "Failed to authenticate to SRM server %s", getServerUri());
      } catch (AlreadyLoggedInFault e) {
         // An existing session counts as success: it is logged at info level and login returns
         // normally.
         _logger.info("Already logged in to SRM server " + getServerUri());
      }
   }

   @Override
   public boolean isServerAlive() {
      ServiceInstance serviceInstance = getServiceInstance();
      try {
         // A readable local site name means the session is authenticated. NotAuthenticated maps to
         // false, and any other failure is wrapped and rethrown as a connection failure.
         return serviceInstance.getLocalSiteInfo().getSiteName() != null;
      } catch (NotAuthenticated e) {
         return false;
      } catch (Exception ex) {
         throw ExceptionsDecorator.getRuntimeException(ex, "Failed to connect to SRM server %s", getServerUri());
      }
   }

   @Override
   public ServiceInstance getServiceInstance() {
      // The stub is requested from createStub on every call rather than kept in a field.
      return createStub(ServiceInstance.class);
   }

   @Override
   public String getServerGuid() {
      // The instance UUID from the service content's about info is returned as the server GUID.
      return getServiceInstance().getContent().getAbout().getInstanceUuid();
   }

   @Override
   public void logout() {
      try {
         ServiceInstance serviceInstance = getServiceInstance();
         // A logout failure is only logged as a warning and never thrown, so callers tearing down
         // several servers continue with the next one.
         serviceInstance.logout();
      } catch (Exception e) {
         _logger.warn("Failed to logout SRM server " + getServerUri(), e);
      }
   }

   public Protection getProtection() {
      // Each getter reads the service content again and builds a stub bound to the managed object
      // reference it names.
      ServiceInstanceContent content = getServiceInstanceContent();
      ManagedObjectReference protectionMor = content.getProtection();
      return createStub(Protection.class, protectionMor);
   }

   public VvolReplication getVvolReplication() {
      ServiceInstanceContent content = getServiceInstanceContent();
      ManagedObjectReference vVolReplicationMor = content.getVvolReplication();
      return createStub(VvolReplication.class, vVolReplicationMor);
   }

   public InventoryMapping getInventoryMapping() {
      ServiceInstanceContent content = getServiceInstanceContent();
      ManagedObjectReference inventoryMappingMor = content.getInventoryMapping();
      return createStub(InventoryMapping.class, inventoryMappingMor);
   }

   /**
    * Returns the raw references from listProtectionGroups, and the caller turns them into stubs.
    */
   public ManagedObjectReference[] getProtectionGroupArray() {
      return getProtection().listProtectionGroups();
   }

   public Recovery getRecovery() {
      ServiceInstanceContent content = getServiceInstanceContent();
      ManagedObjectReference recoveryMor = content.getRecovery();
      return createStub(Recovery.class, recoveryMor);
   }

   /**
    * Returns the raw references from Recovery.listPlans.
    */
   public ManagedObjectReference[] getRecoveryPlanArray() {
      return getRecovery().listPlans();
   }

   public Storage getStorage() {
      ServiceInstanceContent content = getServiceInstanceContent();
      ManagedObjectReference storageMor = content.getStorage();
      return createStub(Storage.class, storageMor);
   }

   private ServiceInstanceContent getServiceInstanceContent() {
      return getServiceInstance().getContent();
   }


}
