/*
 * Scripting object for a local resource pool, looked up by getId(), that carries the mapping
 * fields of MappingScriptingObject.
 */
package com.vmware.srm.o11n.model;

import com.vmware.o11n.plugin.sdk.annotation.VsoFinder;
import com.vmware.o11n.plugin.sdk.annotation.VsoObject;

@VsoFinder(
   name = LocalResourcePool.TYPE,
   image = "images/ResourcePool-16x16.png",
   idAccessor = "getId()")
@VsoObject(description = "Represents Local ResourcePool")
public class LocalResourcePool extends MappingScriptingObject {
   public static final String TYPE = "LocalResourcePool";
}
