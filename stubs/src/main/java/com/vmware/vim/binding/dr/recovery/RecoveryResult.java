/* Stand-in for the vmodl bindings: the result of one run of a recovery plan. Public fields: callers use them. */
package com.vmware.vim.binding.dr.recovery;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.MethodFault;

import java.util.Calendar;

public class RecoveryResult extends DataObjectImpl {

   public long runKey;
   public String planName;
   public String user;
   public RecoveryOp operation;
   public Calendar startTime;
   public Calendar stopTime;
   public long executionTimeInSeconds;
   public ResultState resultState;
   public int errorCount;
   public int warningCount;
   public MethodFault[] errors;
   public MethodFault[] warnings;

   public RecoveryResult() {
   }

   public long getRunKey() {
      return runKey;
   }

   public void setRunKey(long runKey) {
      this.runKey = runKey;
   }

   public String getPlanName() {
      return planName;
   }

   public void setPlanName(String planName) {
      this.planName = planName;
   }

   public String getUser() {
      return user;
   }

   public void setUser(String user) {
      this.user = user;
   }

   public RecoveryOp getOperation() {
      return operation;
   }

   public void setOperation(RecoveryOp operation) {
      this.operation = operation;
   }

   public Calendar getStartTime() {
      return startTime;
   }

   public void setStartTime(Calendar startTime) {
      this.startTime = startTime;
   }

   public Calendar getStopTime() {
      return stopTime;
   }

   public void setStopTime(Calendar stopTime) {
      this.stopTime = stopTime;
   }

   public long getExecutionTimeInSeconds() {
      return executionTimeInSeconds;
   }

   public void setExecutionTimeInSeconds(long executionTimeInSeconds) {
      this.executionTimeInSeconds = executionTimeInSeconds;
   }

   public ResultState getResultState() {
      return resultState;
   }

   public void setResultState(ResultState resultState) {
      this.resultState = resultState;
   }

   public int getErrorCount() {
      return errorCount;
   }

   public void setErrorCount(int errorCount) {
      this.errorCount = errorCount;
   }

   public int getWarningCount() {
      return warningCount;
   }

   public void setWarningCount(int warningCount) {
      this.warningCount = warningCount;
   }

   public MethodFault[] getErrors() {
      return errors;
   }

   public void setErrors(MethodFault[] errors) {
      this.errors = errors;
   }

   public MethodFault[] getWarnings() {
      return warnings;
   }

   public void setWarnings(MethodFault[] warnings) {
      this.warnings = warnings;
   }

   public enum ResultState {
      success,
      warnings,
      errors,
      cancelled
   }

   public enum RecoveryOp {
      test,
      cleanup,
      failover,
      reprotect,
      rollback
   }
}
