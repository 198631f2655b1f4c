/*
 * Immutable pair of a PiggybackVmInfo array and the exception from fetching it; the array is
 * stored and returned as the same reference, not copied, so changes made through either side are
 * shared.
 */
package com.vmware.srm.client.groups.util.data;

import com.vmware.vim.binding.dr.replication.PiggybackVmInfo;

public class PiggybackVmResultError {
   private final PiggybackVmInfo[] _piggybackVmInfos;
   private final Exception _error;

   public PiggybackVmResultError(PiggybackVmInfo[] data, Exception error) {
      this._piggybackVmInfos = data;
      this._error = error;
   }

   public PiggybackVmInfo[] getResult() {
      return _piggybackVmInfos;
   }

   public Exception getError() {
      return _error;
   }

}
