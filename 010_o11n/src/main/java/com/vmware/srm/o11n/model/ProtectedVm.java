/*
 * Gives VMs that belong to a protection group their own scripting type. Finder lookups go through
 * getId(), and the class declares nothing beyond the TYPE name it registers.
 */
package com.vmware.srm.o11n.model;

import com.vmware.o11n.plugin.sdk.annotation.VsoFinder;
import com.vmware.o11n.plugin.sdk.annotation.VsoObject;

/**
 * Specification of the regular (protected) virtual machine.
 */
@VsoFinder(name = ProtectedVm.TYPE, image = "images/VirtualMachine-16x16.png", idAccessor = "getId()")
@VsoObject(description = "Represents VMs that are part of a ProtectionGroup")
public class ProtectedVm extends SrmScriptingObject {
   public static final String TYPE = "ProtectedVm";

}
