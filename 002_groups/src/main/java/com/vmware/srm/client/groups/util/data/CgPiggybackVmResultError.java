/*
 * Holds the outcome of one piggyback lookup as a pair: the CgPiggybackInfo array and the exception
 * raised, either of which may be null; the getters return the stored references unchanged.
 */
package com.vmware.srm.client.groups.util.data;

import com.vmware.vim.binding.dr.replication.StorageProfileProtectionGroup.CgPiggybackInfo;

public class CgPiggybackVmResultError {
   private CgPiggybackInfo[] _cgPiggybackInfos;
   private Exception _error;

   public CgPiggybackVmResultError(CgPiggybackInfo[] infos, Exception exception) {
      this._cgPiggybackInfos = infos;
      this._error = exception;
   }

   public CgPiggybackInfo[] getInfos() {
      return this._cgPiggybackInfos;
   }

   public Exception getError() {
      return this._error;
   }
}
