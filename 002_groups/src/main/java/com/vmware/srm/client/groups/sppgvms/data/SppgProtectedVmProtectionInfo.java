/*
 * Holds a protected VM's display data within a storage-profile protection group and implements the
 * full SppgVmProtectionInfo model. The full constructor turns warning and error exceptions into
 * localized message strings and stores a skip flag and a VmState. The getters turn those into
 * display text, and recovery enablement is read as the inverse of the skip flag. The text setters
 * for enablement and protection state discard their input, so those texts change only through
 * setVmEnabledForRecovery or the constructor. The enableRecovery and disableRecovery flags are
 * stored separately from the skip flag.
 */
package com.vmware.srm.client.groups.sppgvms.data;

import com.vmware.srm.client.groups.util.GroupL10N;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.utils.MixedUtil;
import com.vmware.vim.binding.dr.replication.StorageProfileProtectionGroup;
import com.vmware.vim.vmomi.core.util.StringUtil;

import java.util.Arrays;

import org.apache.commons.lang.StringUtils;

public class SppgProtectedVmProtectionInfo implements SppgVmProtectionInfo {
   /**
    * Empty source for null exception arrays, so both conversions below give zero-length arrays
    * instead of failing.
    */
   private static final Exception[] EMPTY_ARRAY = new Exception[0];

   private MoRefData _vmMoref;
   private String _name;
   private String _protectedVmId;
   private String[] _warnings;
   private String[] _errors;
   private String _storageProfile;
   private String _consistencyGroup;
   private String _vMotionEligible;
   /**
    * True means the VM is skipped; every enablement getter and setter reads or writes this flag
    * inverted.
    */
   private boolean _skip;
   /**
    * May be null, which getVmProtectionState reports as not available.
    */
   private StorageProfileProtectionGroup.VmState _vmProtectionState;
   private boolean _enableRecovery;
   private boolean _disableRecovery;

   /**
    * Fields start at null and false. Because _skip starts false, an instance built this way
    * reports the VM as enabled for recovery.
    */
   public SppgProtectedVmProtectionInfo() {
   }

   public SppgProtectedVmProtectionInfo(MoRefData vmMoref, String name,
                                        String protectedVmId, Exception[] warnings,
                                        Exception[] errors, String storageProfile, String consistencyGroup,
                                        String vMotionEligible, boolean skip,
                                        StorageProfileProtectionGroup.VmState vmProtectionState,
                                        boolean enableRecovery, boolean disableRecovery) {
      _vmMoref = vmMoref;
      _name = name;
      _protectedVmId = protectedVmId;
      // Each exception becomes its localized message, and a null array becomes a zero-length
      // string array. Right after this constructor, neither getWarnings nor getErrors returns
      // null.
      _warnings = Arrays.stream(warnings == null ? EMPTY_ARRAY : warnings)
            .map(issue -> issue.getLocalizedMessage())
            .toArray(String[]::new);
      _errors = Arrays.stream(errors == null ? EMPTY_ARRAY : errors)
            .map(issue -> issue.getLocalizedMessage())
            .toArray(String[]::new);
      _storageProfile = storageProfile;
      _consistencyGroup = consistencyGroup;
      _vMotionEligible = vMotionEligible;
      _skip = skip;
      _vmProtectionState = vmProtectionState;
      _enableRecovery = enableRecovery;
      _disableRecovery = disableRecovery;
   }

   @Override
   public MoRefData getVm() {
      return _vmMoref;
   }

   @Override
   public void setVm(MoRefData vm) {
      _vmMoref = vm;
   }

   @Override
   public String getName() {
      // A null or empty name falls back to the localized nameNotFound text. Otherwise the stored
      // name is unescaped on each read and the stored value stays unchanged.
      if (StringUtils.isEmpty(_name)) {
         return GroupL10N.localize("nameNotFound");
      }
      return MixedUtil.unescapeVimEntityNameSpecialChars(_name);
   }

   @Override
   public void setName(String name) {
      _name = name;
   }

   @Override
   public String getProtectedVmId() {
      return _protectedVmId;
   }

   @Override
   public void setProtectedVmId(String protectedVmId) {
      _protectedVmId = protectedVmId;
   }

   @Override
   public String[] getWarnings() {
      return _warnings;
   }

   @Override
   public void setWarnings(String[] warnings) {
      _warnings = warnings;
   }

   @Override
   public String[] getErrors() {
      return _errors;
   }

   @Override
   public void setErrors(String[] errors) {
      _errors = errors;
   }

   @Override
   public String getStorageProfile() {
      return _storageProfile;
   }

   @Override
   public void setStorageProfile(String storageProfile) {
      _storageProfile = storageProfile;
   }

   @Override
   public String getConsistencyGroup() {
      return _consistencyGroup;
   }

   @Override
   public void setConsistencyGroup(String consistencyGroup) {
      _consistencyGroup = consistencyGroup;
   }

   @Override
   public String getVmotionEligible() {
      return _vMotionEligible;
   }

   @Override
   public void setVmotionEligible(String vMotionEligible) {
      _vMotionEligible = vMotionEligible;
   }

   @Override
   public boolean getVmEnabledForRecovery() {
      // Inverts the skip flag: _skip true gives false, meaning the VM is not enabled for recovery.
      return !_skip;
   }

   @Override
   public void setVmEnabledForRecovery(boolean enabled) {
      // Example: setVmEnabledForRecovery(false) sets _skip to true, after which
      // getVmEnabledForRecoveryText returns the notEnabledForRecovery text.
      _skip = !enabled;
   }

   @Override
   public String getVmEnabledForRecoveryText() {
      // Derived from _skip on every call, which is why the matching setter has nothing to store.
      return _skip ? GroupL10N.localize("sppg.vm.notEnabledForRecovery")
            : GroupL10N.localize("sppg.vm.enabledForRecovery");
   }

   @Override
   public void setVmEnabledForRecoveryText(String enabledForRecovery) {
   }

   @Override
   public String getVmProtectionState() {
      // Starts from the not-available text, which is returned unchanged only when no state was
      // given.
      String result = GroupL10N.localize("sppg.vm.protectionStateNotAvailable");

      if (_vmProtectionState == null) {
         return result;
      }

      // activeVm and disabledVm map to their localized texts. Any other VmState constant throws
      // IllegalStateException, so reading that state fails instead of showing text.
      switch (_vmProtectionState) {
         case activeVm:
            result = GroupL10N.localize("sppg.vm.protectionStateActive");
            break;
         case disabledVm:
            result = GroupL10N.localize("sppg.vm.protectionStateDisabled");
            break;
         default:
            throw new IllegalStateException("Unknown protected VM state: " + _vmProtectionState.toString());
      }

      return result;
   }

   /**
    * Ignores its input, because the state text is derived from the VmState given to the
    * constructor.
    */
   @Override
   public void setVmProtectionState(String vmProtectionState) {
   }

   /**
    * Unlike getVmEnabledForRecovery, this flag is stored as given and is not tied to _skip.
    */
   @Override
   public boolean getEnableRecovery() {
      return _enableRecovery;
   }

   @Override
   public void setEnableRecovery(boolean enableRecovery) {
      _enableRecovery = enableRecovery;
   }

   @Override
   public boolean getDisableRecovery() {
      return _disableRecovery;
   }

   @Override
   public void setDisableRecovery(boolean disableRecovery) {
      _disableRecovery = disableRecovery;
   }

   @Override
   public String toString() {
      // Lists all twelve fields in declaration order, each on its own indented line after a
      // newline.
      return "SppgProtectedVmProtectionInfo {"
            + StringUtil.indent("\n" + com.vmware.dr.ui.tools.utilities.StringUtils.toStringMemberObject("_vmMoref = ", _vmMoref), false)
            + ","
            + StringUtil.indent("\n" + com.vmware.dr.ui.tools.utilities.StringUtils.toStringMemberObject("_name = ", _name), false)
            + ","
            + StringUtil.indent("\n" + com.vmware.dr.ui.tools.utilities.StringUtils.toStringMemberObject("_protectedVmId = ", _protectedVmId), false)
            + ","
            + StringUtil.indent("\n" + com.vmware.dr.ui.tools.utilities.StringUtils.toStringMemberObject("_warnings = ", _warnings), false)
            + ","
            + StringUtil.indent("\n" + com.vmware.dr.ui.tools.utilities.StringUtils.toStringMemberObject("_errors = ", _errors), false)
            + ","
            + StringUtil.indent("\n" + com.vmware.dr.ui.tools.utilities.StringUtils.toStringMemberObject("_storageProfile = ", _storageProfile), false)
            + ","
            + StringUtil.indent("\n" + com.vmware.dr.ui.tools.utilities.StringUtils.toStringMemberObject("_consistencyGroup = ", _consistencyGroup), false)
            + ","
            + StringUtil.indent("\n" + com.vmware.dr.ui.tools.utilities.StringUtils.toStringMemberObject("_vMotionEligible = ", _vMotionEligible), false)
            + ","
            + StringUtil.indent("\n" + com.vmware.dr.ui.tools.utilities.StringUtils.toStringMemberObject("_skip = ", _skip), false)
            + StringUtil.indent("\n" + com.vmware.dr.ui.tools.utilities.StringUtils.toStringMemberObject("_vmProtectionState = ", _vmProtectionState), false)
            + ","
            + StringUtil.indent("\n" + com.vmware.dr.ui.tools.utilities.StringUtils.toStringMemberObject("_enableRecovery = ", _enableRecovery), false)
            + StringUtil.indent("\n" + com.vmware.dr.ui.tools.utilities.StringUtils.toStringMemberObject("_disableRecovery = ", _disableRecovery), false)
            + ",\n}";
   }
}
