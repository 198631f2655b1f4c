/*
 * Adds a single boolean flag to ArrayPairData; one constructor wraps an existing pair together
 * with that flag, and toString prints the flag followed by the superclass's own string.
 */
package com.vmware.srm.client.abr.am.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.vim.vmomi.core.util.StringUtil;

/** Array pair data with info about replicated datastores availability.
 * */
public class GroupArrayPairData extends ArrayPairData {

   private boolean _hasReplicatedDatastores;

   public boolean isHasReplicatedDatastores() {
      return _hasReplicatedDatastores;
   }

   public void setHasReplicatedDatastores(boolean hasReplicatedDatastores) {
      _hasReplicatedDatastores = hasReplicatedDatastores;
   }


   /**
    * Passes the given pair to the superclass constructor and then records the flag for this
    * instance.
    */
   public GroupArrayPairData(
      ArrayPairData arrayPairData,
      boolean hasReplicatedDatastores
   ) {
      super(arrayPairData);
      this._hasReplicatedDatastores = hasReplicatedDatastores;
   }

   /**
    * The no-argument form leaves the flag at the Java default of false.
    */
   public GroupArrayPairData() {
   }

   /**
    * The superclass output is nested under a "super =" label inside this object's braces.
    */
   @Override
   public String toString() {
      return
         "GroupArrayPairData {"
            + StringUtil.indent(
               "\n"
               + StringUtils.toStringMemberObject("_hasReplicatedDatastores = ", _hasReplicatedDatastores),
               false)
            + StringUtil.indent("\nsuper = " + super.toString(), false)
            + "\n}";
   }
}
