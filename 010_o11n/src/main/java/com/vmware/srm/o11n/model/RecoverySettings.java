/*
 * Plain holder of per-VM recovery settings whose public fields scripts can edit: priority group,
 * power state, commands, prompts and IP customization data. No validation or defaults are applied.
 */
package com.vmware.srm.o11n.model;

import com.vmware.o11n.plugin.sdk.annotation.VsoObject;
import com.vmware.o11n.plugin.sdk.annotation.VsoProperty;

@VsoObject(description = "Represents SRM RecoverySettings object")
public class RecoverySettings {
   public final static String TYPE = "RecoverySettings";
   @VsoProperty(readOnly = false, description = "")
   public RecoveryPriority priorityGroup;
   @VsoProperty(readOnly = false, description = "")
   public VirtualMachinePowerState powerState;
   @VsoProperty(readOnly = false, description = "")
   public Command[] command;
   @VsoProperty(readOnly = false, description = "")
   public Prompt[] prompt;
   @VsoProperty(readOnly = false, description = "")
   public VmIpCustomizationSpec vmIpCustomizationData;
}
