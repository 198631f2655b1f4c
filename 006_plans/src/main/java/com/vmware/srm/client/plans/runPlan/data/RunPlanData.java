/*
 * Request payload describing how to run a recovery plan: which plan, which RecoveryViewport mode,
 * and a set of boolean options with defaults. Callers fill it through the setters. toString dumps
 * every field for tracing, while toShortString gives a one-sentence summary of only the plan and
 * the mode.
 */
package com.vmware.srm.client.plans.runPlan.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.binding.dr.recovery.RecoveryViewport;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class RunPlanData implements DrData {
   /**
    * Reference to the plan to run; it is null until set and is printed as-is by toShortString.
    */
   private MoRefData _planMoRef;
   /**
    * There is no default, so a new instance has a null mode and toShortString prints "null" in its
    * place.
    */
   private RecoveryViewport.Mode _recoveryMode;
   /**
    * The boolean options start with defaults: planned failover and data sync are on, while forced
    * cleanup, migration of eligible VMs and forced recovery are off. A caller that sets none of
    * them sends these values.
    */
   private boolean _forceCleanup = false;
   private boolean _isPlannedFailover = true;
   private boolean _migrateEligibleVms = false;
   private boolean _forceRecovery = false;
   private boolean _syncData = true;
   /**
    * Second plan reference, held separately from _planMoRef; nothing in this class ties the two
    * together or checks them against each other.
    */
   private MoRefData _localPlanRef;

   public MoRefData getPlanMoRef() {
      return _planMoRef;
   }

   public void setPlanMoRef(MoRefData planMoRef) {
      this._planMoRef = planMoRef;
   }

   public RecoveryViewport.Mode getRecoveryMode() {
      return _recoveryMode;
   }

   public void setRecoveryMode(RecoveryViewport.Mode recoveryMode) {
      this._recoveryMode = recoveryMode;
   }

   public boolean getForceCleanup() {
      return _forceCleanup;
   }

   public void setForceCleanup(boolean forceCleanup) {
      this._forceCleanup = forceCleanup;
   }

   /**
    * Uses the "is" prefix, unlike the other boolean getters, and its setter is setPlannedFailover.
    */
   public boolean isPlannedFailover() {
      return _isPlannedFailover;
   }

   public void setPlannedFailover(boolean isPlannedFailover) {
      this._isPlannedFailover = isPlannedFailover;
   }

   public boolean getMigrateEligibleVms() {
      return _migrateEligibleVms;
   }

   public void setMigrateEligibleVms(boolean migrateEligibleVms) {
      this._migrateEligibleVms = migrateEligibleVms;
   }

   public boolean getForceRecovery() {
      return _forceRecovery;
   }

   public void setForceRecovery(boolean forceRecovery) {
      this._forceRecovery = forceRecovery;
   }

   public boolean getSyncData() {
      return _syncData;
   }

   public void setSyncData(boolean syncData) {
      this._syncData = syncData;
   }

   public MoRefData getLocalPlanRef() {
      return _localPlanRef;
   }

   public void setLocalPlanRef(MoRefData localPlanRef) {
      this._localPlanRef = localPlanRef;
   }

   @Override
   public String toString() {
      // Prints all eight fields, each on its own indented line, separated by commas.
      return "RunPlanData {" + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_planMoRef = ", _planMoRef), false) + "," + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_recoveryMode = ", _recoveryMode), false) + "," + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_forceCleanup = ", _forceCleanup), false) + "," + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_isPlannedFailover = ", _isPlannedFailover), false) + "," + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_migrateEligibleVms = ", _migrateEligibleVms), false) + "," + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_forceRecovery = ", _forceRecovery), false) + "," + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_syncData = ", _syncData), false) + "," + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_localPlanRef = ", _localPlanRef), false) + "\n}";
   }

   public String toShortString() {
      // For example, plan ref P with a null mode yields "Run recovery plan [P] in mode: null.";
      // the boolean options are left out.
      return String.format("Run recovery plan [%s] in mode: %s.", _planMoRef, _recoveryMode);
   }
}
