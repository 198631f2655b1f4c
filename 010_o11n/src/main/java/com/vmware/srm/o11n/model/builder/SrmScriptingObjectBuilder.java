package com.vmware.srm.o11n.model.builder;

import com.vmware.srm.o11n.connection.ISession;
import com.vmware.srm.o11n.model.SrmScriptingObject;

public class SrmScriptingObjectBuilder {
   private static final String SEPARATOR = "_";

   /**
    * Attach the ISession for the ScriptingObject
    *
    * @param <T> type of the ScriptingObject
    * @param scriptingObject The ScriptingObject that needs the ISession
    * @param id SRM id of the scriptingObject
    * @param name name of the scriptingObject
    * @param deploymentId of the Site
    * @param session session associated with the scriptingObject
    *
    * @return ScriptingObject with the ISession
    */
   public static <T extends SrmScriptingObject> T buildSrmScriptingObject(
         T scriptingObject, String id, String name, String deploymentId,
         ISession session) {
      // The scripting id is the deployment id, "_" and the SRM id, e.g. "d1" and "42" give
      // "d1_42". This keeps equal SRM ids from different deployments apart. The unprefixed id is
      // kept as the SRM id.
      ScriptingObjectBuilder.buildSrmScriptingObject(scriptingObject,
            deploymentId + SEPARATOR + id, name, deploymentId, session);
      scriptingObject.setSrmId(id);
      return scriptingObject;
   }
}
