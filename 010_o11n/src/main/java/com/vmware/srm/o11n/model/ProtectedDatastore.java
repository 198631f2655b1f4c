/*
 * Gives datastores that belong to a protection group their own scripting type. Objects are found
 * by getId(), and the class adds nothing to its parent beyond the TYPE name.
 */
package com.vmware.srm.o11n.model;

import com.vmware.o11n.plugin.sdk.annotation.VsoFinder;
import com.vmware.o11n.plugin.sdk.annotation.VsoObject;

@VsoFinder(name = ProtectedDatastore.TYPE, image = "images/Datastore-16x16.png", idAccessor = "getId()")
@VsoObject(description = "Represents Datastores that are part of a ProtectionGroup")
public class ProtectedDatastore extends SrmScriptingObject {
   public static final String TYPE = "ProtectedDatastore";

}
