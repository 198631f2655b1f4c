/*
 * Plain data holder for one virtual machine's IP customization, with separate NIC arrays for the
 * protection and recovery sites. All fields are public, exposed to workflows as writable
 * properties, and not validated here.
 */
package com.vmware.srm.o11n.model;

import com.vmware.o11n.plugin.sdk.annotation.VsoObject;
import com.vmware.o11n.plugin.sdk.annotation.VsoProperty;

@VsoObject(description = "Contains all data, needed to perform IP customization for a virtual machine")
public class VmIpCustomizationSpec extends ScriptingObject {

   public final static String TYPE = "VmIpCustomizationSpec";

   @VsoProperty(
      readOnly = false,
      description = "IP customization mode"
   )
   public String ipCustomizationMode;

   @VsoProperty(
      readOnly = false,
      description = "IP customization data for protection site"
   )
   public NicSpec[] protNic;

   @VsoProperty(
      readOnly = false,
      description = "IP customization data for recovery site"
   )
   public NicSpec[] recNic;

   @VsoProperty(
      readOnly = false,
      description = "If VM OS is windows or not"
   )
   public boolean isWindowsOs;

}
