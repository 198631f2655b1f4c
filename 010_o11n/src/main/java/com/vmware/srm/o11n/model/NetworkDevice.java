package com.vmware.srm.o11n.model;

import com.vmware.o11n.plugin.sdk.annotation.VsoFinder;
import com.vmware.o11n.plugin.sdk.annotation.VsoObject;

/**
 * Virtual machine network device representation. Defines a network Interface Card (NIC).
 */
@VsoFinder(name = NetworkDevice.TYPE, image = "images/Datastore-16x16.png", idAccessor = "getId()")
@VsoObject(description = "Represents a VM network device")
public class NetworkDevice extends SrmScriptingObject {
   public static final String TYPE = "NetworkDevice";
}
