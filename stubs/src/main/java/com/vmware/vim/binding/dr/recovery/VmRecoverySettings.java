/* Stand-in for the vmodl bindings: the recovery settings of a VM in a plan. Public fields: callers use them. */
package com.vmware.vim.binding.dr.recovery;

import com.vmware.vim.binding.dr.vimext.NicInfo;
import com.vmware.vim.binding.vim.VirtualMachine;

public class VmRecoverySettings extends RecoverySettings {

   public int recoveryPriority;
   public boolean skipGuestShutdown;
   public Integer powerOffTimeout;
   public Callout[] prePowerOnCallouts;
   public Callout[] postPowerOnCallouts;
   public VirtualMachine.PowerState finalPowerState;
   public Integer powerOnTimeout;
   public Integer powerOnDelay;
   public Integer customizationTimeout;
   public boolean customizeIpSettings;
   public Boolean useIPSubnetMapping;
   public NicInfo[] localNetworkInfo;
   public NicInfo[] remoteNetworkInfo;
   public String[] dependentVmIds;
   public boolean localFaultToleranceState;
   public boolean remoteFaultToleranceState;
   public boolean allowMigration;

   public VmRecoverySettings() {
   }

   public int getRecoveryPriority() {
      return recoveryPriority;
   }

   public void setRecoveryPriority(int recoveryPriority) {
      this.recoveryPriority = recoveryPriority;
   }

   public boolean isSkipGuestShutdown() {
      return skipGuestShutdown;
   }

   public void setSkipGuestShutdown(boolean skipGuestShutdown) {
      this.skipGuestShutdown = skipGuestShutdown;
   }

   public Integer getPowerOffTimeout() {
      return powerOffTimeout;
   }

   public void setPowerOffTimeout(Integer powerOffTimeout) {
      this.powerOffTimeout = powerOffTimeout;
   }

   public Callout[] getPrePowerOnCallouts() {
      return prePowerOnCallouts;
   }

   public void setPrePowerOnCallouts(Callout[] prePowerOnCallouts) {
      this.prePowerOnCallouts = prePowerOnCallouts;
   }

   public Callout[] getPostPowerOnCallouts() {
      return postPowerOnCallouts;
   }

   public void setPostPowerOnCallouts(Callout[] postPowerOnCallouts) {
      this.postPowerOnCallouts = postPowerOnCallouts;
   }

   public VirtualMachine.PowerState getFinalPowerState() {
      return finalPowerState;
   }

   public void setFinalPowerState(VirtualMachine.PowerState finalPowerState) {
      this.finalPowerState = finalPowerState;
   }

   public Integer getPowerOnTimeout() {
      return powerOnTimeout;
   }

   public void setPowerOnTimeout(Integer powerOnTimeout) {
      this.powerOnTimeout = powerOnTimeout;
   }

   public Integer getPowerOnDelay() {
      return powerOnDelay;
   }

   public void setPowerOnDelay(Integer powerOnDelay) {
      this.powerOnDelay = powerOnDelay;
   }

   public Integer getCustomizationTimeout() {
      return customizationTimeout;
   }

   public void setCustomizationTimeout(Integer customizationTimeout) {
      this.customizationTimeout = customizationTimeout;
   }

   public boolean isCustomizeIpSettings() {
      return customizeIpSettings;
   }

   public void setCustomizeIpSettings(boolean customizeIpSettings) {
      this.customizeIpSettings = customizeIpSettings;
   }

   public Boolean getUseIPSubnetMapping() {
      return useIPSubnetMapping;
   }

   public void setUseIPSubnetMapping(Boolean useIPSubnetMapping) {
      this.useIPSubnetMapping = useIPSubnetMapping;
   }

   public NicInfo[] getLocalNetworkInfo() {
      return localNetworkInfo;
   }

   public void setLocalNetworkInfo(NicInfo[] localNetworkInfo) {
      this.localNetworkInfo = localNetworkInfo;
   }

   public NicInfo[] getRemoteNetworkInfo() {
      return remoteNetworkInfo;
   }

   public void setRemoteNetworkInfo(NicInfo[] remoteNetworkInfo) {
      this.remoteNetworkInfo = remoteNetworkInfo;
   }

   public String[] getDependentVmIds() {
      return dependentVmIds;
   }

   public void setDependentVmIds(String[] dependentVmIds) {
      this.dependentVmIds = dependentVmIds;
   }

   public boolean isLocalFaultToleranceState() {
      return localFaultToleranceState;
   }

   public void setLocalFaultToleranceState(boolean localFaultToleranceState) {
      this.localFaultToleranceState = localFaultToleranceState;
   }

   public boolean isRemoteFaultToleranceState() {
      return remoteFaultToleranceState;
   }

   public void setRemoteFaultToleranceState(boolean remoteFaultToleranceState) {
      this.remoteFaultToleranceState = remoteFaultToleranceState;
   }

   public boolean isAllowMigration() {
      return allowMigration;
   }

   public void setAllowMigration(boolean allowMigration) {
      this.allowMigration = allowMigration;
   }
}
