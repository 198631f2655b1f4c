/*
 * Scripting object for a vVol fault domain. It adds only a finder type name to SrmScriptingObject,
 * and its finder looks objects up by getId().
 */
package com.vmware.srm.o11n.model;

import com.vmware.o11n.plugin.sdk.annotation.VsoFinder;
import com.vmware.o11n.plugin.sdk.annotation.VsoObject;

@VsoFinder(
   name = FaultDomain.TYPE,
   image = "images/Datastore-16x16.png",
   idAccessor = "getId()")
@VsoObject(description = "Represents a vVol fault domain")
public class FaultDomain extends SrmScriptingObject {
   public static final String TYPE = "FaultDomain";
}
