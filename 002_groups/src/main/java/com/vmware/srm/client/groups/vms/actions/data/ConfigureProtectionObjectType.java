/*
 * Lists the kinds of object being protected; the validation handler compares against Template to
 * choose whether the resource pool or the host target is checked, and toString nests the
 * constant's name under the type name.
 */
package com.vmware.srm.client.groups.vms.actions.data;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

public enum ConfigureProtectionObjectType implements DrData {
   Vm, Template, VApp;

   @Override
   public String toString() {
      return ConfigureProtectionObjectType.class.getSimpleName() + " {" + StringUtil
         .indent("\nname=" + super.toString(), false) + "\n" + "}";
   }
}
