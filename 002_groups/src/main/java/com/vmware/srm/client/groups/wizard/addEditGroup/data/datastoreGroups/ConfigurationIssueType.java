/*
 * Lists four configuration issue kinds; toString wraps the constant's name in a labelled block, so
 * use name(), not toString(), when the bare constant name is needed.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup.data.datastoreGroups;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

import static com.vmware.vim.vmomi.core.util.StringUtil.indent;

public enum ConfigurationIssueType
        implements DrData {
   None,
   MissingProtection,
   Conflict,
   NotReplicated;

   /**
    * @return String representation of the object.
    */
   @Override
   public String toString() {
      return "ConfigurationIssueType {" +
               indent("\nname=" + super.toString(), false) +
               "\n}";
   }
}
