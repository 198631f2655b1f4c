/*
 * Registers a finder type for remote networks with a network icon; it adds only the TYPE constant
 * to MappingScriptingObject.
 */
package com.vmware.srm.o11n.model;

import com.vmware.o11n.plugin.sdk.annotation.VsoFinder;
import com.vmware.o11n.plugin.sdk.annotation.VsoObject;

@VsoFinder(name = "RemoteNetwork",
           image = "images/Network-16x16.png",
           idAccessor = ("getId()"))
@VsoObject(description = "Represents Local Network")
public class RemoteNetwork extends MappingScriptingObject {
   public final static String TYPE = "RemoteNetwork";
}
