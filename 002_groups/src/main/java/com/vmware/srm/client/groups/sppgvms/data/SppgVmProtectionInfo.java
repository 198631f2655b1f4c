/*
 * Defines the getter and setter pairs shared by the SPPG VM display models and extends DrData so
 * that implementations can travel as request-handler data. Implementations may ignore some
 * setters: the piggyback model discards the recovery and state values, and the protected model
 * derives both text values from other state.
 */
package com.vmware.srm.client.groups.sppgvms.data;

import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

/**
 * Represent a model for SPPG vm.
 */
public interface SppgVmProtectionInfo extends DrData {
   MoRefData getVm();
   void setVm(MoRefData vm);

   String getName();
   void setName(String name);

   String getProtectedVmId();
   void setProtectedVmId(String protectedVmId);

   String[] getWarnings();
   void setWarnings(String[] warnings);

   String[] getErrors();
   void setErrors(String[] errors);

   String getStorageProfile();
   void setStorageProfile(String storageProfile);

   String getConsistencyGroup();
   void setConsistencyGroup(String consistencyGroup);

   String getVmotionEligible();
   void setVmotionEligible(String vMotionEligible);

   /**
    * The boolean and its display text are separate members. The shown implementations derive the
    * text or fix it rather than store it.
    */
   boolean getVmEnabledForRecovery();
   void setVmEnabledForRecovery(boolean enabled);
   String getVmEnabledForRecoveryText();
   void setVmEnabledForRecoveryText(String enabledForRecovery);

   String getVmProtectionState();
   void setVmProtectionState(String vmProtectionState);

   /**
    * These flags are separate from getVmEnabledForRecovery, and no shown implementation ties them
    * to it.
    */
   boolean getEnableRecovery();
   void setEnableRecovery(boolean enableRecovery);
   boolean getDisableRecovery();
   void setDisableRecovery(boolean disableRecovery);
}
