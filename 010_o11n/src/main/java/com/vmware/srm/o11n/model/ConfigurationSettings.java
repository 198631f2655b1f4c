/*
 * Carries three optional Integer connection settings that scripts read and set; the accessors pass
 * values straight through with no range check, conversion or default, so a setting that was never
 * set stays null.
 */
package com.vmware.srm.o11n.model;

import com.vmware.o11n.plugin.sdk.annotation.VsoObject;
import com.vmware.o11n.plugin.sdk.annotation.VsoProperty;

/**
 * The plug-in's connection settings as scripts read and change them; ConnectionConfiguration
 * checks and stores them.
 */
@VsoObject(description = "Connection settings of the SRM plugin")
public class ConfigurationSettings extends ScriptingObject {

   @VsoProperty(readOnly = false, description = "Maximum number of connections to a server")
   private Integer maxConnections;

   @VsoProperty(readOnly = false, description = "Session timeout in seconds")
   private Integer sessionTimeout;

   /**
    * The unit differs from sessionTimeout: a 30-second limit is 30 there but 30000 here.
    */
   @VsoProperty(readOnly = false, description = "Connection timeout in milliseconds")
   private Integer connectTimeout;

   public Integer getMaxConnections() {
      return maxConnections;
   }

   public void setMaxConnections(Integer maxConnections) {
      this.maxConnections = maxConnections;
   }

   public Integer getSessionTimeout() {
      return sessionTimeout;
   }

   public void setSessionTimeout(Integer sessionTimeout) {
      this.sessionTimeout = sessionTimeout;
   }

   public Integer getConnectTimeout() {
      return connectTimeout;
   }

   public void setConnectTimeout(Integer connectTimeout) {
      this.connectTimeout = connectTimeout;
   }
}
