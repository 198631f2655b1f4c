/*
 * Adds a deployment id to a scripting object and resolves it through the session to the deployment
 * whose servers the getters return. Set the id before calling any server getter.
 */
package com.vmware.srm.o11n.model;

import com.vmware.o11n.plugin.sdk.annotation.VsoProperty;
import com.vmware.srm.o11n.connection.IDeployment;
import com.vmware.srm.o11n.connection.IServer;

/**
 * Scripting Object that has a deployment Id.
 */
public class ScriptingObjectExt extends ScriptingObject {

   @VsoProperty(
         readOnly = false,
         description = "Extension of the SRM server"
   )
   private String deploymentId;

   public String getDeploymentId() {
      return deploymentId;
   }

   public void setDeploymentId(String deploymentId) {
      this.deploymentId = deploymentId;
   }

   /**
    * Nothing is cached: each call asks the session again, so a changed deploymentId takes effect
    * on the next call.
    */
   IDeployment getDeployment() {
      return getSession().getDeployment(this.deploymentId);
   }

   IServer getLocalSrmServer() {
      return getDeployment().getLocalSrmServer();
   }

   public IServer getLocalVcServer() {
      return getDeployment().getLocalVcServer();
   }

   IServer getRemoteVcServer() {
      return getDeployment().getRemoteVcServer();
   }
}
