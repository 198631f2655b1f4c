/*
 * Registers a finder type for remote datacenters with its own icon; it adds only the TYPE constant
 * to MappingScriptingObject.
 */
package com.vmware.srm.o11n.model;

import com.vmware.o11n.plugin.sdk.annotation.VsoFinder;
import com.vmware.o11n.plugin.sdk.annotation.VsoObject;

@VsoFinder(
   name = "RemoteDatacenter",
   image = "images/Datacenter-16x16.png",
   idAccessor = ("getId()"))
@VsoObject(description = "Represents Remote Datacenter")
public class RemoteDatacenter extends MappingScriptingObject {
   public final static String TYPE = "RemoteDatacenter";
}
