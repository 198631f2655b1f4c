/*
 * Carries one row of data for a protected virtual machine and implements DrData. Most members are
 * plain accessors. The setters for status, priority and final power state also recompute the
 * matching localized string through RecoverySettingsLocalizationUtil, so the raw and display
 * values stay paired. The localized setters are public and can also be called alone, which
 * replaces only the display text and leaves the raw field as it was. toString renders every field
 * on its own indented line.
 */
package com.vmware.srm.client.plans.inventory.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.plans.data.PriorityGroup;
import com.vmware.srm.client.plans.data.RecoveryPlanVmRecoveryStatus;
import com.vmware.srm.client.plans.data.RecoveryPlanVmSyncStatus;
import com.vmware.srm.client.plans.util.RecoverySettingsLocalizationUtil;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.vmomi.core.util.StringUtil;

/**
 * Protected VM data for the protected VMs view.
 */
public class ProtectedVmData implements DrData {

   private MoRefData _protectedVm;

   private MoRefData _vmRef;

   private String _vmIdentity;

   private String _name;

   private RecoveryPlanVmRecoveryStatus _status;

   private String _managingRecoveryPlan;

   private String _protectionGroup;

   private PriorityGroup _priority;

   private String _dependencies;

   private VirtualMachine.PowerState _finalPowerState;

   private String _prePowerOnSteps;

   private String _postPowerOnSteps;

   private RecoveryPlanVmSyncStatus _syncStatus;

   private String _allowMigration;

   /**
    * Primitive, so it reads false until set, unlike the object fields, which stay null until their
    * setters run.
    */
   private boolean _isTemplate;

   /**
    * Derived display text, written only by the setLocalized methods. It stays null until either
    * the raw setter or the localized setter has run.
    */
   private String _localizedStatus;

   private String _localizedPriority;

   private String _localizedFinalPowerState;

   public MoRefData getProtectedVm() {
      return _protectedVm;
   }

   public void setProtectedVm(MoRefData protectedVm) {
      this._protectedVm = protectedVm;
   }

   public MoRefData getVmRef() {
      return _vmRef;
   }

   public void setVmRef(MoRefData vmRef) {
      this._vmRef = vmRef;
   }

   public String getVmIdentity() {
      return _vmIdentity;
   }

   public void setVmIdentity(String vmIdentity) {
      this._vmIdentity = vmIdentity;
   }

   public String getName() {
      return _name;
   }

   public void setName(String name) {
      this._name = name;
   }

   public RecoveryPlanVmRecoveryStatus getStatus() {
      return _status;
   }

   public void setStatus(RecoveryPlanVmRecoveryStatus status) {
      this._status = status;

      // Keeps _localizedStatus in step with _status; assigning _status any other way would leave
      // the display text stale.
      setLocalizedStatus(status);
   }

   public String getManagingRecoveryPlan() {
      return _managingRecoveryPlan;
   }

   public void setManagingRecoveryPlan(String managingRecoveryPlan) {
      this._managingRecoveryPlan = managingRecoveryPlan;
   }

   public String getProtectionGroup() {
      return _protectionGroup;
   }

   public void setProtectionGroup(String protectionGroup) {
      this._protectionGroup = protectionGroup;
   }

   public PriorityGroup getPriority() {
      return _priority;
   }

   public void setPriority(PriorityGroup priority) {
      this._priority = priority;

      // Refreshes _localizedPriority from the same argument, so the raw and localized priority
      // always change together through this setter.
      setLocalizedPriority(priority);
   }

   public String getDependencies() {
      return _dependencies;
   }

   public void setDependencies(String dependencies) {
      this._dependencies = dependencies;
   }

   public VirtualMachine.PowerState getFinalPowerState() {
      return _finalPowerState;
   }

   public void setFinalPowerState(VirtualMachine.PowerState finalPowerState) {
      this._finalPowerState = finalPowerState;

      // Refreshes _localizedFinalPowerState from the new power state, keeping both fields paired.
      setLocalizedFinalPowerState(finalPowerState);
   }

   /**
    * The accessors spell the name PrePoweron while the field is _prePowerOnSteps, and toString
    * reports the field name.
    */
   public String getPrePoweronSteps() {
      return _prePowerOnSteps;
   }

   public void setPrePoweronSteps(String prePoweronSteps) {
      this._prePowerOnSteps = prePoweronSteps;
   }

   public String getPostPoweronSteps() {
      return _postPowerOnSteps;
   }

   public void setPostPoweronSteps(String postPoweronSteps) {
      this._postPowerOnSteps = postPoweronSteps;
   }

   public RecoveryPlanVmSyncStatus getSyncStatus() {
      return _syncStatus;
   }

   public void setSyncStatus(RecoveryPlanVmSyncStatus syncStatus) {
      this._syncStatus = syncStatus;
   }

   public String getAllowMigration() {
      return _allowMigration;
   }

   public void setAllowMigration(String allowMigration) {
      this._allowMigration = allowMigration;
   }

   public boolean isTemplate() {
      return _isTemplate;
   }

   public void setTemplate(boolean isTemplate) {
      this._isTemplate = isTemplate;
   }

   public String getLocalizedStatus() {
      return _localizedStatus;
   }

   /**
    * Public, so a caller can set the display text for a status without changing _status. What a
    * null status maps to is decided by RecoverySettingsLocalizationUtil.
    */
   public void setLocalizedStatus(RecoveryPlanVmRecoveryStatus status) {
      this._localizedStatus = RecoverySettingsLocalizationUtil.getLocalizedRecoveryStatus(status);
   }

   public String getLocalizedPriority() {
      return _localizedPriority;
   }

   /**
    * Conversion of the priority group to display text is delegated to
    * RecoverySettingsLocalizationUtil, as with the other localized fields.
    */
   public void setLocalizedPriority(PriorityGroup priority) {
      this._localizedPriority = RecoverySettingsLocalizationUtil.getLocalizedPriorityGroup(priority);
   }

   public String getLocalizedFinalPowerState() {
      return _localizedFinalPowerState;
   }

   /**
    * Converts a VirtualMachine power state to display text; _finalPowerState itself is left
    * untouched.
    */
   public void setLocalizedFinalPowerState(VirtualMachine.PowerState finalPowerState) {
      this._localizedFinalPowerState = RecoverySettingsLocalizationUtil.getLocalizedPowerState(finalPowerState);
   }

   @Override
   public String toString() {
      // Each member is rendered with StringUtils.toStringMemberObject and indented with
      // StringUtil.indent, and _isTemplate is boxed with Boolean.valueOf first. A new field needs
      // its own line here, with the comma omitted only after the last entry.
      return "ProtectedVmData {" +
             StringUtil.indent("\n" + StringUtils.toStringMemberObject("_protectedVm = " , _protectedVm), false) + "," +
             StringUtil.indent("\n" + StringUtils.toStringMemberObject("_vmRef = " , _vmRef), false) + "," +
             StringUtil.indent("\n" + StringUtils.toStringMemberObject("_vmIdentity = " , _vmIdentity), false) + "," +
             StringUtil.indent("\n" + StringUtils.toStringMemberObject("_name = " , _name), false) + "," +
             StringUtil.indent("\n" + StringUtils.toStringMemberObject("_status = " , _status), false) + "," +
             StringUtil.indent("\n" + StringUtils.toStringMemberObject("_managingRecoveryPlan = " , _managingRecoveryPlan), false) + "," +
             StringUtil.indent("\n" + StringUtils.toStringMemberObject("_protectionGroup = " , _protectionGroup), false) + "," +
             StringUtil.indent("\n" + StringUtils.toStringMemberObject("_priority = " , _priority), false) + "," +
             StringUtil.indent("\n" + StringUtils.toStringMemberObject("_dependencies = " , _dependencies), false) + "," +
             StringUtil.indent("\n" + StringUtils.toStringMemberObject("_finalPowerState = " , _finalPowerState), false) + "," +
             StringUtil.indent("\n" + StringUtils.toStringMemberObject("_prePowerOnSteps = " , _prePowerOnSteps), false) + "," +
             StringUtil.indent("\n" + StringUtils.toStringMemberObject("_postPowerOnSteps = " , _postPowerOnSteps), false) + "," +
             StringUtil.indent("\n" + StringUtils.toStringMemberObject("_syncStatus = " , _syncStatus), false) + "," +
             StringUtil.indent("\n" + StringUtils.toStringMemberObject("_allowMigration = " , _allowMigration), false) + "," +
             StringUtil.indent("\n" + StringUtils.toStringMemberObject("_isTemplate = " , Boolean.valueOf(_isTemplate)), false) + "," +
             StringUtil.indent("\n" + StringUtils.toStringMemberObject("_localizedStatus = " , _localizedStatus), false) + "," +
             StringUtil.indent("\n" + StringUtils.toStringMemberObject("_localizedPriority = " , _localizedPriority), false) + "," +
             StringUtil.indent("\n" + StringUtils.toStringMemberObject("_localizedFinalPowerState = " , _localizedFinalPowerState), false) +
             "\n}";
   }
}
