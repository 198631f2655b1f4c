/*
 * Collects the recovery settings a plan holds for one protected VM as a mutable bean exchanged as
 * DrData. These cover the plan reference, change version, status and priority group, plus power-on
 * and shutdown behaviour and the pre and post power-on callout steps. They also include per-NIC IP
 * settings, plan and dependent VM lists, fault-tolerance and migration flags, and whether the VM
 * is a template. Each field has one plain getter and setter, and toString dumps all twenty-one
 * fields in declaration order. The nested types carry their own structure: ShutdownActionSettings
 * splits its timeout into minutes and seconds, and each NicSettings holds its own IpSettings
 * blocks.
 */
package com.vmware.srm.client.plans.vms.settings.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.plans.data.PriorityGroup;
import com.vmware.vim.binding.dr.recovery.RecoverySettings;
import com.vmware.vim.vmomi.core.util.StringUtil;

import java.util.List;

public class RecoverySettingsSpecData implements DrData {

   private MoRefData _planRef;
   /**
    * A primitive long, so it reads 0 until set. This class only stores and returns it; it never
    * compares or increments it.
    */
   private long _changeVersion;
   /**
    * Held as a plain string, unlike the plan, which is held as a MoRefData.
    */
   private String _protectedVmId;
   /**
    * Uses the status enum nested in the RecoverySettings binding type directly rather than a local
    * copy of it. It stays null until set.
    */
   private RecoverySettings.Status _status;
   private PriorityGroup _priorityGroup;
   /**
    * StartupAction.convertToVmFinalPowerState turns this into a power state: powerOn becomes
    * poweredOn and doNotPowerOn becomes poweredOff.
    */
   private StartupAction _startupAction;
   /**
    * Holds the guest-shutdown flag and a timeout split into whole minutes and leftover seconds.
    * retrieveTimeoutInSeconds recombines the two parts.
    */
   private ShutdownActionSettings _shutdownActionSettings;
   /**
    * The pre and post power-on arrays are stored and returned by reference, so a caller that edits
    * a returned array changes this object's steps. Either array may be null if never set.
    */
   private CalloutData[] _prePowerOnSteps;
   private CalloutData[] _postPowerOnSteps;
   private StartupActionSettings _startupActionSettings;
   /**
    * Each element carries its own device id, site names and IpSettings blocks. The array is kept
    * by reference and stays null until set.
    */
   private NicSettings[] _nicSettings;
   /**
    * A primitive, so it defaults to false. The subnet-mapping flag below, by contrast, can also be
    * null.
    */
   private boolean _customizeIpSettings;
   /**
    * A boxed Boolean, so null is a distinct third state from an explicit false. Callers unboxing
    * getUseIPSubnetMapping must check for null first, or the unboxing throws a
    * NullPointerException.
    */
   private Boolean _useIPSubnetMapping;
   /**
    * Both DependentVm lists are stored and returned by reference without copying, and stay null
    * until their setters are called.
    */
   private List<DependentVm> _planVms;
   private List<DependentVm> _dependentVms;
   /**
    * The local and remote states are independent primitives. They, and every boolean field after
    * them, default to false until set.
    */
   private boolean _localFaultToleranceState;
   private boolean _remoteFaultToleranceState;
   /**
    * Stored independently of _migrationSupported. This class sets and reads each one separately
    * and enforces no relation between them.
    */
   private boolean _allowMigration;
   private boolean _migrationSupported;
   private boolean _vMotionPgVm;
   private boolean _templateVm;

   public MoRefData getPlanRef() {
      return _planRef;
   }

   public void setPlanRef(MoRefData planRef) {
      this._planRef = planRef;
   }

   public long getChangeVersion() {
      return _changeVersion;
   }

   public void setChangeVersion(long changeVersion) {
      this._changeVersion = changeVersion;
   }

   public String getProtectedVmId() {
      return _protectedVmId;
   }

   public void setProtectedVmId(String protectedVmId) {
      this._protectedVmId = protectedVmId;
   }

   public RecoverySettings.Status getStatus() {
      return _status;
   }

   public void setStatus(RecoverySettings.Status status) {
      this._status = status;
   }

   public PriorityGroup getPriorityGroup() {
      return _priorityGroup;
   }

   public void setPriorityGroup(PriorityGroup priorityGroup) {
      this._priorityGroup = priorityGroup;
   }

   public StartupAction getStartupAction() {
      return _startupAction;
   }

   public void setStartupAction(StartupAction startupAction) {
      this._startupAction = startupAction;
   }

   public ShutdownActionSettings getShutdownActionSettings() {
      return _shutdownActionSettings;
   }

   public void setShutdownActionSettings(ShutdownActionSettings shutdownActionSettings) {
      this._shutdownActionSettings = shutdownActionSettings;
   }

   public CalloutData[] getPrePowerOnSteps() {
      return _prePowerOnSteps;
   }

   public void setPrePowerOnSteps(CalloutData[] prePowerOnSteps) {
      this._prePowerOnSteps = prePowerOnSteps;
   }

   public CalloutData[] getPostPowerOnSteps() {
      return _postPowerOnSteps;
   }

   public void setPostPowerOnSteps(CalloutData[] postPowerOnSteps) {
      this._postPowerOnSteps = postPowerOnSteps;
   }

   public StartupActionSettings getStartupActionSettings() {
      return _startupActionSettings;
   }

   public void setStartupActionSettings(StartupActionSettings startupActionSettings) {
      this._startupActionSettings = startupActionSettings;
   }

   public NicSettings[] getNicSettings() {
      return _nicSettings;
   }

   public void setNicSettings(NicSettings[] nicSettings) {
      this._nicSettings = nicSettings;
   }

   public boolean getCustomizeIpSettings() {
      return _customizeIpSettings;
   }

   public void setCustomizeIpSettings(boolean customizeIpSettings) {
      this._customizeIpSettings = customizeIpSettings;
   }

   public Boolean getUseIPSubnetMapping() {
      return _useIPSubnetMapping;
   }

   public void setUseIPSubnetMapping(Boolean useIPSubnetMapping) {
      this._useIPSubnetMapping = useIPSubnetMapping;
   }

   public List<DependentVm> getPlanVms() {
      return _planVms;
   }

   public void setPlanVms(List<DependentVm> planVms) {
      this._planVms = planVms;
   }

   public List<DependentVm> getDependentVms() {
      return _dependentVms;
   }

   public void setDependentVms(List<DependentVm> dependentVms) {
      this._dependentVms = dependentVms;
   }

   public boolean getLocalFaultToleranceState() {
      return _localFaultToleranceState;
   }

   public void setLocalFaultToleranceState(boolean localFaultToleranceState) {
      this._localFaultToleranceState = localFaultToleranceState;
   }

   public boolean getRemoteFaultToleranceState() {
      return _remoteFaultToleranceState;
   }

   public void setRemoteFaultToleranceState(boolean remoteFaultToleranceState) {
      this._remoteFaultToleranceState = remoteFaultToleranceState;
   }

   public boolean getAllowMigration() {
      return _allowMigration;
   }

   public void setAllowMigration(boolean allowMigration) {
      this._allowMigration = allowMigration;
   }

   /**
    * Used to determine if the VM can be migrated.
    */
   public boolean isMigrationSupported() {
      return _migrationSupported;
   }

   public void setMigrationSupported(boolean migrationSupported) {
      this._migrationSupported = migrationSupported;
   }

   /**
    * Used to determine if the VM is attached to a port group, which is configured with VMotion.
    */
   public boolean isVMotionPgVm() {
      return _vMotionPgVm;
   }

   public void setVMotionPgVm(boolean vmotionPgVm) {
      this._vMotionPgVm = vmotionPgVm;
   }

   public boolean isTemplateVm() {
      return _templateVm;
   }

   public void setTemplateVm(boolean templateVm) {
      this._templateVm = templateVm;
   }

   @Override
   public String toString() {
      // Emits all fields in declaration order, one per indented line with commas between. A field
      // added to the class does not appear in this output unless it is also added here. Nested
      // objects, arrays and lists are rendered by toStringMemberObject.
      return "RecoverySettingsSpecData {" +
            StringUtil.indent("\n" +
                  StringUtils.toStringMemberObject("_planRef = ", _planRef), false) +
            "," +
            StringUtil.indent("\n" +
                  StringUtils.toStringMemberObject("_changeVersion = ", _changeVersion), false) +
            "," +
            StringUtil.indent("\n" +
                  StringUtils.toStringMemberObject("_protectedVmId = ", _protectedVmId), false) +
            "," +
            StringUtil.indent("\n" +
                  StringUtils.toStringMemberObject("_status = ", _status), false) +
            "," +
            StringUtil.indent("\n" +
                  StringUtils.toStringMemberObject("_priorityGroup = ", _priorityGroup), false) +
            "," +
            StringUtil.indent("\n" +
                  StringUtils.toStringMemberObject("_startupAction = ", _startupAction), false) +
            "," +
            StringUtil.indent("\n" +
                  StringUtils.toStringMemberObject("_shutdownActionSettings = ", _shutdownActionSettings), false) +
            "," +
            StringUtil.indent("\n" +
                  StringUtils.toStringMemberObject("_prePowerOnSteps = ", _prePowerOnSteps), false) +
            "," +
            StringUtil.indent("\n" +
                  StringUtils.toStringMemberObject("_postPowerOnSteps = ", _postPowerOnSteps), false) +
            "," +
            StringUtil.indent("\n" +
                  StringUtils.toStringMemberObject("_startupActionSettings = ", _startupActionSettings), false) +
            "," +
            StringUtil.indent("\n" +
                  StringUtils.toStringMemberObject("_nicSettings = ", _nicSettings), false) +
            "," +
            StringUtil.indent("\n" +
                  StringUtils.toStringMemberObject("_customizeIpSettings = ", _customizeIpSettings), false) +
            "," +
            StringUtil.indent("\n" +
                  StringUtils.toStringMemberObject("_useIPSubnetMapping = ", _useIPSubnetMapping), false) +
            "," +
            StringUtil.indent("\n" +
                  StringUtils.toStringMemberObject("_planVms = ", _planVms), false) +
            "," +
            StringUtil.indent("\n" +
                  StringUtils.toStringMemberObject("_dependentVms = ", _dependentVms), false) +
            "," +
            StringUtil.indent("\n" +
                  StringUtils.toStringMemberObject("_localFaultToleranceState = ", _localFaultToleranceState), false) +
            "," +
            StringUtil.indent("\n" +
                  StringUtils.toStringMemberObject("_remoteFaultToleranceState = ", _remoteFaultToleranceState), false) +
            "," +
            StringUtil.indent("\n" +
                  StringUtils.toStringMemberObject("_allowMigration = ", _allowMigration), false) +
            "," +
            StringUtil.indent("\n" +
                  StringUtils.toStringMemberObject("_migrationSupported = ", _migrationSupported), false) +
            "," +
            StringUtil.indent("\n" +
                  StringUtils.toStringMemberObject("_vMotionPgVm = ", _vMotionPgVm), false) +
            "," +
            StringUtil.indent("\n" +
                  StringUtils.toStringMemberObject("_templateVm = ", _templateVm), false) +
            "\n}";
   }
}
