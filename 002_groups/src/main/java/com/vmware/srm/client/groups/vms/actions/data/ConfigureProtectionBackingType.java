/*
 * Lists the backing kinds a protected device may have, exchanged as DrData; toString prints the
 * simple type name, then an indented name= line with the constant's name, closed by a brace.
 */
package com.vmware.srm.client.groups.vms.actions.data;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

public enum ConfigureProtectionBackingType implements DrData {
   File, Rdm, Client, Host;

   @Override
   public String toString() {
      return ConfigureProtectionBackingType.class.getSimpleName() + " {" + StringUtil
         .indent("\nname=" + super.toString(), false) + "\n" + "}";
   }
}
