/*
 * Holds one of three protection states that the DatastoreVmData constructor branches on; toString
 * wraps the constant's name in a labelled block, so name() gives the bare value.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup.data.datastoreGroups;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

import static com.vmware.vim.vmomi.core.util.StringUtil.indent;

public enum DatastoreVmProtectionStatus
        implements DrData {
   Protected,
   NotProtected,
   NotReplicated;

   /**
    * @return String representation of the object.
    */
   @Override
   public String toString() {
      return "DatastoreVmProtectionStatus {" +
               indent("\nname=" + super.toString(), false) +
               "\n}";
   }
}
