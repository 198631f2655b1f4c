package com.vmware.srm.o11n.model.builder;

import com.vmware.srm.o11n.connection.ISession;
import com.vmware.srm.o11n.model.ScriptingObjectExt;

/**
 * Fills the object in place and returns that same instance, so the argument and the result are one
 * object.
 */
public class ScriptingObjectBuilder {
   /**
    * Attach the ISession for the ScriptingObject
    *
    * @param <T> type of the ScriptingObject
    * @param scriptingObject The ScriptingObject that needs the ISession
    * @param id id of the scriptingObject
    * @param name name of the scriptingObject
    * @param deploymentId of the Site
    * @param session session associated with the scriptingObject
    *
    * @return ScriptingObject with the ISession
    */
   public static <T extends ScriptingObjectExt> T buildSrmScriptingObject(
         T scriptingObject, String id, String name, String deploymentId,
         ISession session) {
      scriptingObject.setId(id);
      scriptingObject.setName(name);
      scriptingObject.setDeploymentId(deploymentId);
      scriptingObject.setSession(session);
      return scriptingObject;
   }
}
