/*
 * Declares a finder type for unassigned replicated datastores, adding only the type name used by
 * the finder annotation and a datastore icon to the replicated scripting object.
 */
package com.vmware.srm.o11n.model;

import com.vmware.o11n.plugin.sdk.annotation.VsoFinder;
import com.vmware.o11n.plugin.sdk.annotation.VsoObject;

@VsoFinder(name = UnassignedReplicatedDatastore.TYPE, image = "images/Datastore-16x16.png", idAccessor = "getId()")
@VsoObject(description = "Represents Unassigned Replicated Datastore")
public class UnassignedReplicatedDatastore extends ReplicatedScriptingObject {

   public final static String TYPE = "UnassignedReplicatedDatastore";
}
