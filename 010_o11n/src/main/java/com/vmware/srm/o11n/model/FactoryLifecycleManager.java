/*
 * When the plug-in factory is uninstalled, releases the session whose id equals this object's id.
 * The session manager is injected by Spring.
 */
package com.vmware.srm.o11n.model;

import com.vmware.o11n.plugin.sdk.annotation.VsoObject;
import com.vmware.o11n.plugin.sdk.spring.PluginFactoryLifecycleAware;
import com.vmware.srm.o11n.connection.ISessionManager;

import org.springframework.beans.factory.annotation.Autowired;

@VsoObject
public class FactoryLifecycleManager extends ScriptingObject implements PluginFactoryLifecycleAware {

   @Autowired
   private ISessionManager _sessionManager;

   @Override
   public void beforeFactoryUninstall() {
      _sessionManager.getSession(getId()).release();
   }
}
