/*
 * Implements the SppgVmProtectionInfo model but stores only the VM reference, name, protected VM
 * id, error messages, storage profile and consistency group. Each warning, vMotion, recovery and
 * protection-state member returns a fixed value, and its setter discards the input. Errors arrive
 * as exceptions and are kept as their localized messages, so the model holds only strings. Code
 * that reads through the interface therefore sees this type as never enabled for recovery, with
 * null warnings and empty state texts.
 */
package com.vmware.srm.client.groups.sppgvms.data;

import com.vmware.srm.client.groups.util.GroupL10N;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.utils.MixedUtil;
import com.vmware.vim.vmomi.core.util.StringUtil;

import java.util.Arrays;

import org.apache.commons.lang.StringUtils;

public class SppgPiggybackVmProtectionInfo implements SppgVmProtectionInfo {
   /**
    * Shared empty source, so a null exception array converts to an empty string array instead of
    * failing in Arrays.stream.
    */
   private static final Exception[] EMPTY_ARRAY = new Exception[0];

   private MoRefData _vmMoref;
   private String _name;
   private String _protectedVmId;
   private String[] _errors;
   private String _storageProfile;
   private String _consistencyGroup;

   /**
    * Used when fields are filled through setters; until then every stored field is null.
    */
   public SppgPiggybackVmProtectionInfo() {
   }

   /**
    * Creates instance of SppgPiggybackVmProtectionInfo object.
    * vMotion eligibility is not tracked for piggyback VMs, so it is always reported as empty.
    */
   public SppgPiggybackVmProtectionInfo(MoRefData vmMoref, String name, String protectedVmId, Exception[] errors,
                                        String storageProfile, String consistencyGroup) {
      _vmMoref = vmMoref;
      _name = name;
      _protectedVmId = protectedVmId;
      // Maps each exception to getLocalizedMessage. A null input yields a zero-length array, so
      // getErrors does not return null right after this constructor, though setErrors can later
      // store null.
      _errors = Arrays.stream(errors == null ? EMPTY_ARRAY : errors)
            .map(issue -> issue.getLocalizedMessage())
            .toArray(String[]::new);
      _storageProfile = storageProfile;
      _consistencyGroup = consistencyGroup;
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
      // A null or empty name gives the localized nameNotFound text. Any other name is unescaped
      // through MixedUtil on each read, and the stored value is left unchanged.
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
   public String[] getErrors() {
      return _errors;
   }

   @Override
   public void setErrors(String[] errors) {
      _errors = errors;
   }

   @Override
   public String[] getWarnings() {
      // Returns null rather than an empty array, unlike getErrors after the full constructor, so
      // readers must handle null.
      return null;
   }

   @Override
   public void setWarnings(String[] warnings) {
   }

   @Override
   public String getVmotionEligible() {
      return "";
   }

   @Override
   public void setVmotionEligible(String vMotionEligible) {
   }

   @Override
   public boolean getVmEnabledForRecovery() {
      // Fixed false, and the setter below ignores its input, so this type always reports the VM as
      // not enabled for recovery.
      return false;
   }

   @Override
   public void setVmEnabledForRecovery(boolean enabled) {
   }

   @Override
   public String getVmEnabledForRecoveryText() {
      return "";
   }

   @Override
   public void setVmEnabledForRecoveryText(String enabledForRecovery) {
   }

   @Override
   public String getVmProtectionState() {
      return "";
   }

   @Override
   public void setVmProtectionState(String vmProtectionState) {
   }

   /**
    * Both action flags are fixed false and their setters ignore input, so neither flag can become
    * true on this type.
    */
   @Override
   public boolean getEnableRecovery() {
      return false;
   }

   @Override
   public void setEnableRecovery(boolean enableRecovery) {
   }

   @Override
   public boolean getDisableRecovery() {
      return false;
   }

   @Override
   public void setDisableRecovery(boolean disableRecovery) {
   }

   @Override
   public String toString() {
      // Uses the same indented, one-field-per-line layout as the other data classes and covers
      // only the six stored fields.
      return "SppgPiggybackVmProtectionInfo {"
            + StringUtil.indent("\n" + com.vmware.dr.ui.tools.utilities.StringUtils.toStringMemberObject("_vmMoref = ", _vmMoref), false)
            + ","
            + StringUtil.indent("\n" + com.vmware.dr.ui.tools.utilities.StringUtils.toStringMemberObject("_name = ", _name), false)
            + ","
            + StringUtil.indent("\n" + com.vmware.dr.ui.tools.utilities.StringUtils.toStringMemberObject("_protectedVmId = ", _protectedVmId), false)
            + ","
            + StringUtil.indent("\n" + com.vmware.dr.ui.tools.utilities.StringUtils.toStringMemberObject("_errors = ", _errors), false)
            + ","
            + StringUtil.indent("\n" + com.vmware.dr.ui.tools.utilities.StringUtils.toStringMemberObject("_storageProfile = ", _storageProfile), false)
            + ","
            + StringUtil.indent("\n" + com.vmware.dr.ui.tools.utilities.StringUtils.toStringMemberObject("_consistencyGroup = ", _consistencyGroup), false)
            + ",\n}";
   }
}
