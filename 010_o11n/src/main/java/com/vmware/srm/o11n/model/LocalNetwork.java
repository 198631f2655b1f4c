/*
 * Scripting object for a local network, looked up by getId(), that carries the mapping fields of
 * MappingScriptingObject.
 */
package com.vmware.srm.o11n.model;

import com.vmware.o11n.plugin.sdk.annotation.VsoFinder;
import com.vmware.o11n.plugin.sdk.annotation.VsoObject;

@VsoFinder(
   name = LocalNetwork.TYPE,
   image = "images/Network-16x16.png",
   idAccessor = "getId()")
@VsoObject(description = "Represents Local Network")
public class LocalNetwork extends MappingScriptingObject {
   public static final String TYPE = "LocalNetwork";
}
