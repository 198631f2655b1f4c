/*
 * Group record that adds one flag, whether a recovery plan is available, to the inherited group
 * data. Its toString prints the flag first and then the inherited text as a nested block.
 */
package com.vmware.srm.client.groups.inventory.data;

import com.vmware.dr.client.shared.data.groups.GroupData;
import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class GroupItemData extends GroupData {

   /**
    * Stays false, the Java default, until setRecoveryPlanAvailable is called.
    */
   private boolean _isRecoveryPlanAvailable;

   public boolean isRecoveryPlanAvailable() {
      return _isRecoveryPlanAvailable;
   }

   public void setRecoveryPlanAvailable(boolean recoveryPlanAvailable) {
      _isRecoveryPlanAvailable = recoveryPlanAvailable;
   }

   @Override
   public String toString() {
      String result = "GroupItemData {" +
            StringUtil.indent("\n" + StringUtils.toStringMemberObject("_isRecoveryPlanAvailable = ", _isRecoveryPlanAvailable), false) +
            StringUtil.indent("\nsuper = " + super.toString(), false) +
            "\n}";
      return result;
   }
}
