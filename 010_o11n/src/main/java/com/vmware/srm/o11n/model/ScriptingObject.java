package com.vmware.srm.o11n.model;

import com.vmware.o11n.plugin.sdk.annotation.VsoObject;
import com.vmware.o11n.plugin.sdk.annotation.VsoProperty;
import com.vmware.srm.o11n.connection.ISession;

/**
 * Base of every scripting object: the id the finders and the inventory key it by, its display name,
 * and the session of the user whose factory made it.
 */
@VsoObject(description = "Base of the SRM scripting objects")
public class ScriptingObject {

   @VsoProperty(readOnly = true, description = "Id of this Scripting Object")
   private String id;

   @VsoProperty(readOnly = true, description = "Name of this Scripting Object")
   private String name;

   private ISession session;

   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public ISession getSession() {
      return session;
   }

   public void setSession(ISession session) {
      this.session = session;
   }
}
