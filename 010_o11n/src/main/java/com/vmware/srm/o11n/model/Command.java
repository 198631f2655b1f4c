/*
 * Scripting object for one callout step of a recovery: the command text, its timeout, whether it
 * runs before or after power-on, and whether it runs in the recovered VM or on the server. Its
 * finder looks objects up through getId().
 */
package com.vmware.srm.o11n.model;

import com.vmware.o11n.plugin.sdk.annotation.VsoFinder;
import com.vmware.o11n.plugin.sdk.annotation.VsoObject;
import com.vmware.o11n.plugin.sdk.annotation.VsoProperty;

@VsoFinder(name = Command.TYPE, idAccessor = "getId()")
@VsoObject(description = "Represents SRM Callout object")
public class Command extends ScriptingObject {

   public static final String TYPE = "Command";

   @VsoProperty(readOnly = false, description = "Pre- or post-power on step")
   public boolean isPrePowerOnStep;

   @VsoProperty(readOnly = false, description = "Command to run while running a recovery")
   public String command;

   @VsoProperty(readOnly = false, description = "Timeout")
   public long timeout;

   @VsoProperty(readOnly = false, description = "Execution target: SRM server or in-guest")
   public boolean runInRecoveredVm;

}
