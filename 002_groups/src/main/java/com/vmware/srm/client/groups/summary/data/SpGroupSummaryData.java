/*
 * Extends the group summary with two int counters, consistency groups and storage profiles, which
 * read as 0 until set; the inherited fields and accessors work unchanged.
 */
package com.vmware.srm.client.groups.summary.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class SpGroupSummaryData extends GroupSummaryData {

   private int _consistencyGroupsCount;

   private int _storageProfilesCount;

   public SpGroupSummaryData() {
      super();
   }

   public int getConsistencyGroupsCount() {
      return _consistencyGroupsCount;
   }

   public void setConsistencyGroupsCount(final int consistencyGroupsCount) {
      _consistencyGroupsCount = consistencyGroupsCount;
   }

   public int getStorageProfilesCount() {
      return _storageProfilesCount;
   }

   public void setStorageProfilesCount(final int storageProfilesCount) {
      _storageProfilesCount = storageProfilesCount;
   }

   @Override
   public String toString() {
      // Prints the two counters first, then nests the parent's whole dump under a super label, so
      // the inherited fields appear inside this object's braces; no comma comes before the super
      // segment.
      return "SpGroupSummaryData {" + StringUtil.indent("\n" + StringUtils.toStringMemberObject(
            "_consistencyGroupsCount = ", _consistencyGroupsCount), false)
            + "," + StringUtil.indent("\n" + StringUtils.toStringMemberObject(
                  "_storageProfilesCount = ", _storageProfilesCount), false)
            + StringUtil.indent("\nsuper = " + super.toString(), false)
            + "\n}";
   }

}
