package com.vmware.srm.client.groups.vms.actions.data;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

/**
 *
 * Enumeration capturing the type of the task that is performed - configure protection, reconfigure VM or repair VM placeholder.
 *
 */
public enum VmConfigureProtectionMode implements DrData {
   InitialProtection,
   Reconfigure,
   RepairPlaceholder;

   @Override
   public String toString() {
      // Wraps the constant name in braces and a newline, so code that needs the bare constant name
      // must use name(), not toString().
      return
         "VmConfigureProtectionMode {" +
            com.vmware.vim.vmomi.core.util.StringUtil.indent(
               "\nname=" + super.toString(), false)
            +
            "\n}";
   }
}
