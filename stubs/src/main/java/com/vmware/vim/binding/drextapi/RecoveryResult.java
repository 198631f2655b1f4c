/* Stand-in for the vmodl bindings: the outcome of one run of a recovery plan. */
package com.vmware.vim.binding.drextapi;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class RecoveryResult extends DataObjectImpl {

   public int key;
   public String name;
   public String description;
   public RecoveryPlan.RecoveryMode runMode;
   public ResultState resultState;
   public int errorCount;
   public int warningCount;
   public long executionTimeInSeconds;
   public long totalPausedTimeInSeconds;
   public Integer poweredOnVms;
   public Integer poweredOffVms;
   public Integer ipCustomizedVms;
   public Integer successfullyRecoveredVms;
   public Integer errorStateVms;

   public int getKey() {
      return key;
   }

   public void setKey(int key) {
      this.key = key;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public RecoveryPlan.RecoveryMode getRunMode() {
      return runMode;
   }

   public void setRunMode(RecoveryPlan.RecoveryMode runMode) {
      this.runMode = runMode;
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

   public long getExecutionTimeInSeconds() {
      return executionTimeInSeconds;
   }

   public void setExecutionTimeInSeconds(long executionTimeInSeconds) {
      this.executionTimeInSeconds = executionTimeInSeconds;
   }

   public long getTotalPausedTimeInSeconds() {
      return totalPausedTimeInSeconds;
   }

   public void setTotalPausedTimeInSeconds(long totalPausedTimeInSeconds) {
      this.totalPausedTimeInSeconds = totalPausedTimeInSeconds;
   }

   public Integer getPoweredOnVms() {
      return poweredOnVms;
   }

   public void setPoweredOnVms(Integer poweredOnVms) {
      this.poweredOnVms = poweredOnVms;
   }

   public Integer getPoweredOffVms() {
      return poweredOffVms;
   }

   public void setPoweredOffVms(Integer poweredOffVms) {
      this.poweredOffVms = poweredOffVms;
   }

   public Integer getIpCustomizedVms() {
      return ipCustomizedVms;
   }

   public void setIpCustomizedVms(Integer ipCustomizedVms) {
      this.ipCustomizedVms = ipCustomizedVms;
   }

   public Integer getSuccessfullyRecoveredVms() {
      return successfullyRecoveredVms;
   }

   public void setSuccessfullyRecoveredVms(Integer successfullyRecoveredVms) {
      this.successfullyRecoveredVms = successfullyRecoveredVms;
   }

   public Integer getErrorStateVms() {
      return errorStateVms;
   }

   public void setErrorStateVms(Integer errorStateVms) {
      this.errorStateVms = errorStateVms;
   }

   public enum ResultState {
      success,
      warnings,
      errors,
      cancelled
   }
}
