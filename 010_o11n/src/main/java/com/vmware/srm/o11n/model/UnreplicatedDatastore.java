/*
 * Exposes a datastore as a finder type under its own name. It carries the deployment and SRM ids
 * inherited from SrmScriptingObject plus the datastore's managed object reference, which stays
 * null until setRef is called.
 */
package com.vmware.srm.o11n.model;

import com.vmware.o11n.plugin.sdk.annotation.VsoFinder;
import com.vmware.o11n.plugin.sdk.annotation.VsoObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

@VsoFinder(name = UnreplicatedDatastore.TYPE, image = "images/Datastore-16x16.png", idAccessor = "getId()")
@VsoObject(description = "Represents an Unreplicated Datastore")
public class UnreplicatedDatastore extends SrmScriptingObject {

   public static final String TYPE = "UnreplicatedDatastore";

   private ManagedObjectReference ref;

   public ManagedObjectReference getRef() {
      return ref;
   }

   public void setRef(ManagedObjectReference ref) {
      this.ref = ref;
   }
}
