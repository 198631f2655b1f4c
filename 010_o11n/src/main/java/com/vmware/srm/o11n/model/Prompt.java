package com.vmware.srm.o11n.model;

import com.vmware.o11n.plugin.sdk.annotation.VsoFinder;
import com.vmware.o11n.plugin.sdk.annotation.VsoObject;
import com.vmware.o11n.plugin.sdk.annotation.VsoProperty;

/**
 * SRM callout object carries information about SRM Callout (Prompt) text and whether it is a pre- or post-power on step.
 */
@VsoFinder(name = Prompt.TYPE, idAccessor = "getId()")
@VsoObject(description = "Represents SRM Callout object")
public class Prompt extends ScriptingObject {
   public static final String TYPE = "Prompt";

   /**
    * True for a callout before power-on and false for one after it. False is also the default when
    * the field is never set.
    */
   @VsoProperty(readOnly = false, description = "Pre- or post-power on step")
   public boolean isPrePowerOnStep;

   @VsoProperty(readOnly = false, description = "Message of the Callout")
   public String promptText;
}
