/*
 * Holds per-plan VM recovery counts. The total is set separately, while processRecoveryStateInfos
 * adds each entry's number into one counter chosen by its status and, for OK entries, by its
 * recovery mode. Counts accumulate, so processing the same array twice on one object doubles them.
 * The site is assumed connected until it is explicitly marked otherwise.
 */
package com.vmware.srm.client.plans.summary.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class VmsStatusInfo implements DrData {

   /**
    * Set independently and not derived from the counters below, so it need not equal their sum.
    */
   private int _totalVms;
   private boolean _recoverySiteConnected = true;
   /**
    * Stays false until processRecoveryStateInfos is called with a non-null array.
    */
   private boolean _hasVmsStatus = false;
   private int _vmsInProgress = 0;
   private int _vmsSuccess = 0;
   private int _vmsWarnings = 0;
   private int _vmsErrors = 0;
   private int _vmsIncomplete = 0;
   private int _vmsReadyToRecover = 0;

   public int getTotalVms() {
      return _totalVms;
   }

   public void setTotalVms(int _totalVms) {
      this._totalVms = _totalVms;
   }

   public boolean isRecoverySiteConnected() {
      return _recoverySiteConnected;
   }

   public void setRecoverySiteConnected(boolean recoverySiteConnected) {
      this._recoverySiteConnected = recoverySiteConnected;
   }

   public boolean getHasVmsStatus() {
      return _hasVmsStatus;
   }

   public void setHasVmsStatus(boolean hasVmsStatus) {
      this._hasVmsStatus = hasVmsStatus;
   }

   public int getVmsInProgress() {
      return _vmsInProgress;
   }

   public void setVmsInProgress(int vmsInProgress) {
      this._vmsInProgress = vmsInProgress;
   }

   public int getVmsSuccess() {
      return _vmsSuccess;
   }

   public void setVmsSuccess(int vmsSuccess) {
      this._vmsSuccess = vmsSuccess;
   }

   public int getVmsWarnings() {
      return _vmsWarnings;
   }

   public void setVmsWarnings(int vmsWarnings) {
      this._vmsWarnings = vmsWarnings;
   }

   public int getVmsErrors() {
      return _vmsErrors;
   }

   public void setVmsErrors(int vmsErrors) {
      this._vmsErrors = vmsErrors;
   }

   public int getVmsIncomplete() {
      return _vmsIncomplete;
   }

   public void setVmsIncomplete(int vmsIncomplete) {
      this._vmsIncomplete = vmsIncomplete;
   }

   public int getVmsReadyToRecover() {
      return _vmsReadyToRecover;
   }

   public void setVmsReadyToRecover(int vmsReadyToRecover) {
      this._vmsReadyToRecover = vmsReadyToRecover;
   }

   public void processRecoveryStateInfos(RecoveryPlan.RecoveryStateInfo[] infos) {
      // A null array leaves every counter unchanged and marks the status as absent; an empty array
      // marks it present with all counters at zero.
      _hasVmsStatus = infos != null;
      if (_hasVmsStatus) {
         for (RecoveryPlan.RecoveryStateInfo info : infos) {
            processValue(info);
         }
      }
   }

   private void processValue(RecoveryPlan.RecoveryStateInfo info) {
      // Each entry adds its number to exactly one counter.
      switch (info.status) {
      case inProgress:
         _vmsInProgress += info.number;
         break;
      case error:
         _vmsErrors += info.number;
         break;
      case warning:
         _vmsWarnings += info.number;
         break;
      // For example, an OK entry with mode test and number 3 adds 3 to _vmsSuccess, while the same
      // entry in any other mode adds 3 to _vmsReadyToRecover.
      case OK:
         // OK outside of failover or test mode means the VM is ready to be recovered
         if (!info.mode.equals(RecoveryPlan.RecoveryMode.failover)
               && !info.mode.equals(RecoveryPlan.RecoveryMode.test)) {
            _vmsReadyToRecover += info.number;
         } else {
            _vmsSuccess += info.number;
         }
         break;
      case incomplete:
         _vmsIncomplete += info.number;
         break;
      default:
         // Entries processed before the unknown one remain counted, because the loop stops partway
         // through the array.
         throw new IllegalArgumentException("Unknown vm recovery status: "
               + info.status);
      }
   }

   @Override
   public String toString() {
      // Prints every counter and flag on its own indented line.
      return "VmsStatusInfo {" +
         StringUtil.indent("\n" +
            StringUtils.toStringMemberObject("_totalVms = ", _totalVms), false) +
         "," + StringUtil.indent("\n" +
            StringUtils.toStringMemberObject("_recoverySiteConnected = ", _recoverySiteConnected), false) +
         "," + StringUtil.indent("\n" +
            StringUtils.toStringMemberObject("_hasVmsStatus = ", _hasVmsStatus), false) +
         "," + StringUtil.indent("\n" +
            StringUtils.toStringMemberObject("_vmsInProgress = ", _vmsInProgress), false) +
         "," + StringUtil.indent("\n" +
            StringUtils.toStringMemberObject("_vmsSuccess = ", _vmsSuccess), false) +
         "," + StringUtil.indent("\n" +
            StringUtils.toStringMemberObject("_vmsWarnings = ", _vmsWarnings), false) +
         "," + StringUtil.indent("\n" +
            StringUtils.toStringMemberObject("_vmsErrors = ", _vmsErrors), false) +
         "," + StringUtil.indent("\n" +
            StringUtils.toStringMemberObject("_vmsIncomplete = ", _vmsIncomplete), false) +
         "," + StringUtil.indent("\n" +
            StringUtils.toStringMemberObject("_vmsReadyToRecover = ", _vmsReadyToRecover), false) +
         "\n}";
   }

}
