/*
 * Extends the plan-and-VMs reconfigure request with the priority group to assign to those VMs.
 */
package com.vmware.srm.client.plans.vms.settings.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.plans.data.PriorityGroup;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class ProtectedVmsReconfigurePriorityData extends ProtectedVmsReconfigureData {
   private PriorityGroup _priority;

   public PriorityGroup getPriority() {
      return _priority;
   }

   public void setPriority(PriorityGroup priority) {
      this._priority = priority;
   }

   @Override
   public String toString() {
      // Prints the priority first, then nests the parent's full dump under a super label. The plan
      // and VM references therefore appear one indent level deeper than the priority.
      return "ProtectedVmsReconfigurePriorityData {" +
            StringUtil.indent("\n" +
                  StringUtils.toStringMemberObject("_priority = ", _priority), false) +
            StringUtil.indent("\nsuper = " + super.toString(), false) +
            "\n}";
   }
}
