/*
 * Distinguishes datastore entities from Rdm entities; toString wraps the constant's name in a
 * labelled block, so name() rather than toString() gives the bare constant.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup.data.datastoreGroups;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

import static com.vmware.vim.vmomi.core.util.StringUtil.indent;

public enum DatastoreGroupEntityType
        implements DrData {
   Datastore,
   Rdm;

   /**
    * @return String representation of the object.
    */
   @Override
   public String toString() {
      return "DatastoreGroupEntityType {" +
               indent("\nname=" + super.toString(), false) +
               "\n}";
   }
}
