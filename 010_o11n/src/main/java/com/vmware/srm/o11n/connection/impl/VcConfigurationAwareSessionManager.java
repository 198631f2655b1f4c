/*
 * Wraps another session manager and recycles its sessions whenever the version of the plugin
 * endpoint configuration registered under "VC" changes. Each getSession call fetches the session
 * from the wrapped manager and compares the version stored on that session with the current one.
 * It then records the current version on the session.
 */
package com.vmware.srm.o11n.connection.impl;

import ch.dunes.vso.sdk.endpoints.IEndpointConfigurationService;

import com.vmware.srm.o11n.connection.IManagedSession;
import com.vmware.srm.o11n.connection.ISessionManager;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class VcConfigurationAwareSessionManager implements ISessionManager {
   private static final Logger logger = LoggerFactory.getLogger(VcConfigurationAwareSessionManager.class);

   private final ISessionManager _sessionManager;
   @Autowired
   private IEndpointConfigurationService _endpointConfigurationService;

   public VcConfigurationAwareSessionManager(ISessionManager sessionManager) {
      _sessionManager = sessionManager;
   }

   @Override
   public IManagedSession getSession(String userId) {
      IManagedSession session = _sessionManager.getSession(userId);
      String oldVcConfigurationVersion = session.getVcConfigurationVersion();
      String newVcConfigurationVersion;
      try {
         newVcConfigurationVersion = _endpointConfigurationService.getEndpointConfigurationServiceForPlugin("VC").getVersion();
      } catch (IOException e) {
         logger.error("Unable to update plugin configuration version", e);
         // When the version cannot be read, the stored version is kept, so no recycle is
         // triggered. If nothing was stored yet, null is recorded and the next call is again
         // treated as the first.
         newVcConfigurationVersion = oldVcConfigurationVersion;
      }
      boolean firstTimeInitialization=(oldVcConfigurationVersion == null);
      if (firstTimeInitialization) {
         session.setVcConfigurationVersion(newVcConfigurationVersion);
      } else if (! oldVcConfigurationVersion.equals(newVcConfigurationVersion)) {
         /**
          * Configuration version got modified and the connection in the session is no more valid.
          */
         recycleSessions();
         // The new version is stored after recycling, so a later call that sees the same version
         // skips the recycle.
         session.setVcConfigurationVersion(newVcConfigurationVersion);
      }
      return session;
   }

   @Override
   public void recycleSessions() {
      _sessionManager.recycleSessions();
   }
}
