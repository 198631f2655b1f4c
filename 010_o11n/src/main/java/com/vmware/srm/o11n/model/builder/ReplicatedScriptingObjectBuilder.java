/*
 * Fills a replicated scripting object through the shared SRM builder using deploymentId_id as its
 * id, so deployment dep1 and id vm-5 give dep1_vm-5. The raw id is kept as vcId.
 */
package com.vmware.srm.o11n.model.builder;

import com.vmware.srm.o11n.connection.ISession;
import com.vmware.srm.o11n.model.ReplicatedScriptingObject;

public class ReplicatedScriptingObjectBuilder {

   private static final String SEPARATOR = "_";

   public static <T extends ReplicatedScriptingObject> T buildReplicatedScriptingObject(
         T scriptingObject, String id, String name,
         String deploymentId, ISession session) {
      ScriptingObjectBuilder.buildSrmScriptingObject(scriptingObject, deploymentId + SEPARATOR + id, name, deploymentId, session);
      scriptingObject.setVcId(id);
      return scriptingObject;
   }
}
