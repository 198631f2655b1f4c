/*
 * Exposes a placeholder datastore as a scripting type that is looked up by getId(). It also
 * carries the managed object reference of the datastore.
 */
package com.vmware.srm.o11n.model;

import com.vmware.o11n.plugin.sdk.annotation.VsoFinder;
import com.vmware.o11n.plugin.sdk.annotation.VsoObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

@VsoFinder(name = PlaceholderDatastore.TYPE, image = "images/Datastore-16x16.png", idAccessor = "getId()")
@VsoObject(description = "Represents a Placeholder Datastore")
public class PlaceholderDatastore extends SrmScriptingObject {
   public static final String TYPE = "PlaceholderDatastore";

   /**
    * This field is not annotated as a property, so scripts reach it only through the getter and
    * setter.
    */
   private ManagedObjectReference ref;

   public ManagedObjectReference getRef() {
      return ref;
   }

   public void setRef(ManagedObjectReference ref) {
      // Stores the given reference as it is, and null is accepted.
      this.ref = ref;
   }

}
