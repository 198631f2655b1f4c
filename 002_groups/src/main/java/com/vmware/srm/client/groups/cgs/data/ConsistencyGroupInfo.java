/*
 * Carries one consistency group's details to the UI. These are its id, name, vMotion eligibility,
 * messages, storage profile names and recovery flags. The full constructor turns warning and error
 * exceptions into localized strings. The no-argument constructor with setters fills the fields one
 * by one. The recovery-enabled flag and its display text are both derived from the single _skip
 * field. toString prints every member on its own indented line.
 */
package com.vmware.srm.client.groups.cgs.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.groups.util.GroupL10N;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

import java.util.Arrays;
import java.util.List;

public class ConsistencyGroupInfo implements DrData {

   /**
    * A shared empty array, used so that null warnings or errors become empty string arrays rather
    * than null.
    */
   private static final Exception[] EMPTY_ARRAY = new Exception[] {};

   /**
    * Reference identifying the consistency group.
    */
   private MoRefData _idMoRef;
   // Name of the consistency group
   private String _name;
   // vMotion eligibility status of the consistency group
   private String _vMotionEligible;
   // Localized warning messages of the consistency group
   private String[] _warnings;
   // Localized error messages of the consistency group
   private String[] _errors;
   // List of storage profile names associated with the consistency group
   private List<String> _storageProfileNames;
   // Is consistency group skipped (disabled) for recovery
   private boolean _skip;
   // Boolean to keep track of if recovery is to be enabled for a consistency group
   private boolean _enableRecovery;
   // Boolean to keep track of if recovery is to be disabled for a consistency group
   private boolean _disableRecovery;

   /**
    * Leaves every reference field null and every flag false until setters are called.
    */
   public ConsistencyGroupInfo() {
   }

   public ConsistencyGroupInfo(
         MoRefData idMoRef,
         String name,
         Exception[] warnings,
         Exception[] errors,
         List<String> storageProfileNames,
         boolean skip,
         String vMotionEligible,
         boolean enableRecovery,
         boolean disableRecovery) {
      _idMoRef = idMoRef;
      _name = name;
      // Each exception becomes its localized message, in the same order. Two warnings give a
      // two-element array, and null gives a zero-length array.
      _warnings = Arrays
            .stream(warnings != null ? warnings : EMPTY_ARRAY)
            .map(issue -> issue.getLocalizedMessage())
            .toArray(String[] :: new);
      _errors = Arrays
            .stream(errors != null ? errors : EMPTY_ARRAY)
            .map(issue -> issue.getLocalizedMessage())
            .toArray(String[] :: new);
      // The list is kept as passed, not copied.
      _storageProfileNames = storageProfileNames;
      _skip = skip;
      _vMotionEligible = vMotionEligible;
      _enableRecovery = enableRecovery;
      _disableRecovery = disableRecovery;
   }

   public MoRefData getIdMoRef() {
      return _idMoRef;
   }

   public void setIdMoRef(MoRefData idMoRef) {
      this._idMoRef = idMoRef;
   }

   public String getName() {
      return _name;
   }

   public void setName(String name) {
      this._name = name;
   }

   public String[] getWarnings() {
      return _warnings;
   }

   public void setWarnings(String[] warnings) {
      _warnings = warnings;
   }

   public String[] getErrors() {
      return _errors;
   }

   public void setErrors(String[] errors) {
      _errors = errors;
   }

   public List<String> getStorageProfileNames() {
      return _storageProfileNames;
   }

   public void setStorageProfileNames(List<String> storageProfileNames) {
      _storageProfileNames = storageProfileNames;
   }

   /**
    * The names are joined with the localized "comma" separator, for example "Gold" and "Silver"
    * become one string. A null list makes String.join throw a NullPointerException.
    */
   public String getStorageProfileNamesText() {
      return String.join(GroupL10N.localize("comma"), _storageProfileNames);
   }

   /**
    * Enabled is the negation of _skip: a skipped group reports false.
    */
   public boolean getCgEnabledForRecovery() {
      return !_skip;
   }

   /**
    * Stored inverted, so passing true clears _skip.
    */
   public void setCgEnabledForRecovery(boolean enabled) {
      _skip = !enabled;
   }

   /**
    * The text follows _skip and no separate field, so it always agrees with
    * getCgEnabledForRecovery.
    */
   public String getCgEnabledForRecoveryText() {
      return _skip
            ? GroupL10N.localize("sppg.cg.disabledForRecovery")
            : GroupL10N.localize("sppg.cg.enabledForRecovery");
   }

   /**
    * The argument is ignored; the text is always recomputed from _skip.
    */
   public void setCgEnabledForRecoveryText(String enabledForRecovery) {
   }

   public String getVMotionEligible() {
      return _vMotionEligible;
   }

   public void setVMotionEligible(String vMotionEligible) {
      _vMotionEligible = vMotionEligible;
   }

   /**
    * _enableRecovery and _disableRecovery are stored independently; nothing in this class keeps
    * them from both being true.
    */
   public boolean getEnableRecovery() {
      return _enableRecovery;
   }

   public void setEnableRecovery(boolean enableRecovery) {
      _enableRecovery = enableRecovery;
   }

   public boolean getDisableRecovery() {
      return _disableRecovery;
   }

   public void setDisableRecovery(boolean disableRecovery) {
      _disableRecovery = disableRecovery;
   }

   @Override
   public String toString() {
      // Each member goes through StringUtils.toStringMemberObject and StringUtil.indent, so it
      // appears on its own indented line before the closing brace.
      return "ConsistencyGroupInfo {" + StringUtil.indent(
              "\n" + StringUtils.toStringMemberObject("_id = ", _idMoRef), false) + "," + StringUtil.indent(
                      "\n" + StringUtils.toStringMemberObject("_name = ", _name), false) + "," + StringUtil.indent(
                              "\n" + StringUtils.toStringMemberObject("_warnings = ", _warnings),
                              false) + "," + StringUtil.indent(
                                      "\n" + StringUtils.toStringMemberObject("_errors = ", _errors),
                                      false) + "," + StringUtil.indent(
                                              "\n" + StringUtils.toStringMemberObject("_storageProfileNames = ", _storageProfileNames),
                        false) + "," + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_skip = ", Boolean.valueOf(_skip)),
                              false) + "," + StringUtil.indent(
                                      "\n" + StringUtils.toStringMemberObject("_vMotionEligible = ", _vMotionEligible),
                        false) + "," + StringUtil.indent(
                                      "\n" + StringUtils.toStringMemberObject("_enableRecovery = ", Boolean.valueOf(_enableRecovery)), false) + StringUtil.indent(
                              "\n" + StringUtils.toStringMemberObject("_disableRecovery = ", Boolean.valueOf(_disableRecovery)), false) + "\n}";
   }
}
