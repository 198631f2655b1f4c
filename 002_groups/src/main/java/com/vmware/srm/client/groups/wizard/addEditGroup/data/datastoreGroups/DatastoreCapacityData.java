/*
 * Carries a datastore's capacity for display: two ready-made text labels for total and used space
 * plus a used-space percentage, all set and read through plain accessors with no checks. toString
 * lists the three fields, one per indented line, for logging.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup.data.datastoreGroups;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

import static com.vmware.dr.ui.tools.utilities.StringUtils.toStringMemberObject;
import static com.vmware.vim.vmomi.core.util.StringUtil.indent;

public class DatastoreCapacityData
      implements DrData {
   private String _totalCapacityLabel;
   private String _usedSpaceLabel;
   /**
    * Boxed Integer so the percentage can be left unset as null; callers that unbox it to int must
    * check for null first.
    */
   private Integer _usedSpacePercent;

   public String getTotalCapacityLabel() {
      return _totalCapacityLabel;
   }

   public void setTotalCapacityLabel(String totalCapacityLabel) {
      this._totalCapacityLabel = totalCapacityLabel;
   }

   public String getUsedSpaceLabel() {
      return _usedSpaceLabel;
   }

   public void setUsedSpaceLabel(String usedSpaceLabel) {
      this._usedSpaceLabel = usedSpaceLabel;
   }

   public Integer getUsedSpacePercent() {
      return _usedSpacePercent;
   }

   public void setUsedSpacePercent(Integer usedSpacePercent) {
      this._usedSpacePercent = usedSpacePercent;
   }

   @Override
   public String toString() {
      // Fields are joined with a comma between entries and none after the last, then the block is
      // closed on its own line.
      return "DatastoreCapacityData {" +
               indent("\n" +
                        toStringMemberObject("_totalCapacityLabel = ", this._totalCapacityLabel), false) + "," +
               indent("\n" +
                        toStringMemberObject("_usedSpaceLabel = ", this._usedSpaceLabel), false) + "," +
               indent("\n" +
                        toStringMemberObject("_usedSpacePercent = ", this._usedSpacePercent), false) +
               "\n}";
   }
}
