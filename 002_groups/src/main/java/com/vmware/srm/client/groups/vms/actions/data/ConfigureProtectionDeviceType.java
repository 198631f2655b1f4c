/*
 * Lists the kinds of device that protection can configure, exchanged as DrData; toString prints
 * the type's simple name with the constant's name on an indented name= line inside braces.
 */
package com.vmware.srm.client.groups.vms.actions.data;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

public enum ConfigureProtectionDeviceType implements DrData {
   HardDrive, OpticalDrive, FloppyDrive;

   @Override
   public String toString() {
      return ConfigureProtectionDeviceType.class.getSimpleName() + " {" + StringUtil
         .indent("\nname=" + super.toString(), false) + "\n" + "}";
   }
}
