/*
 * Scripting object for a local datacenter, looked up by getId(), that carries the mapping fields
 * of MappingScriptingObject.
 */
package com.vmware.srm.o11n.model;

import com.vmware.o11n.plugin.sdk.annotation.VsoFinder;
import com.vmware.o11n.plugin.sdk.annotation.VsoObject;

@VsoFinder(
   name = LocalDatacenter.TYPE,
   image = "images/Datacenter-16x16.png",
   idAccessor = "getId()")
@VsoObject(description = "Represents Local Datacenter")
public class LocalDatacenter extends MappingScriptingObject {
   public static final String TYPE = "LocalDatacenter";
}
