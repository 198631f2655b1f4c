/*
 * Extends the plan-and-VMs reconfigure request with the StartupAction to apply to those VMs.
 */
package com.vmware.srm.client.plans.vms.settings.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class ProtectedVmsReconfigureStartupActionData extends ProtectedVmsReconfigureData {
   private StartupAction _startupAction;

   public StartupAction getStartupAction() {
      return _startupAction;
   }

   public void setStartupAction(StartupAction startupAction) {
      this._startupAction = startupAction;
   }

   @Override
   public String toString() {
      // Prints the startup action first, then nests the parent's full dump under a super label.
      // The plan and VM references therefore appear one indent level deeper.
      return "ProtectedVmsReconfigureStartupActionData {" +
            StringUtil.indent("\n" +
                  StringUtils.toStringMemberObject("_startupAction = ", _startupAction), false) +
            StringUtil.indent("\nsuper = " + super.toString(), false) +
            "\n}";
   }
}
