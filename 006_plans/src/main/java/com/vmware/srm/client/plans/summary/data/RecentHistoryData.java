/*
 * Response carrier for a plan's recent recovery history, holding an array of recovery results. The
 * setter stores the given array reference itself, and toString prints it through
 * toStringMemberObject.
 */
package com.vmware.srm.client.plans.summary.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.binding.dr.recovery.RecoveryResult;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class RecentHistoryData implements DrData {
   private RecoveryResult[] _recoveryResults;

   public RecoveryResult[] getRecoveryResults() {
      return _recoveryResults;
   }

   public void setRecoveryResults(RecoveryResult[] recoveryResults) {
      this._recoveryResults = recoveryResults;
   }

   @Override
   public String toString() {
      return "RecentHistoryData {" +
                  StringUtil.indent("\n" +
                     StringUtils.toStringMemberObject("_recoveryResults = ", _recoveryResults), false) +
            "\n}";
   }

}
