/*
 * Registers a finder type for remote resource pools with its own icon; it adds only the TYPE
 * constant to MappingScriptingObject.
 */
package com.vmware.srm.o11n.model;

import com.vmware.o11n.plugin.sdk.annotation.VsoFinder;
import com.vmware.o11n.plugin.sdk.annotation.VsoObject;

@VsoFinder(
   name = "RemoteResourcePool",
   image = "images/ResourcePool-16x16.png",
   idAccessor = ("getId()"))
@VsoObject(description = "Represents Remote ResourcePool")
public class RemoteResourcePool extends MappingScriptingObject {
   public final static String TYPE = "RemoteResourcePool";
}
