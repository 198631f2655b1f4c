/*
 * Pairs a VM's name and tools status with its full recovery settings spec, for exchange as DrData.
 * It also carries a flag saying whether manual IP customization is enabled. The class only stores
 * and prints these values; it does not check the spec against the flag or the tools status.
 */
package com.vmware.srm.client.plans.vms.settings.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class RecoverySettingsData implements DrData {

   private String _vmName;
   private RecoverySettingsSpecData _recoverySettingsSpec;
   /**
    * Initialised to true, so a freshly built object reports manual IP customization as enabled. It
    * becomes false only if a caller sets it explicitly.
    */
   private boolean _manualIpCustomizationEnabled = true;
   private VmToolsStatus _vmToolsStatus;

   public String getVmName() {
      return _vmName;
   }

   public void setVmName(String vmName) {
      this._vmName = vmName;
   }

   public RecoverySettingsSpecData getRecoverySettingsSpec() {
      return _recoverySettingsSpec;
   }

   public void setRecoverySettingsSpec(RecoverySettingsSpecData recoverySettingsSpec) {
      this._recoverySettingsSpec = recoverySettingsSpec;
   }

   public boolean isManualIpCustomizationEnabled() {
      return _manualIpCustomizationEnabled;
   }

   public void setManualIpCustomizationEnabled(boolean manualIpCustomizationEnabled) {
      this._manualIpCustomizationEnabled = manualIpCustomizationEnabled;
   }

   public VmToolsStatus getVmToolsStatus() {
      return _vmToolsStatus;
   }

   public void setVmToolsStatus(VmToolsStatus vmToolsStatus) {
      this._vmToolsStatus = vmToolsStatus;
   }

   @Override
   public String toString() {
      // Dumps the four members in declaration order, each on its own indented line with commas
      // between. The nested spec goes through the same toStringMemberObject helper as the other
      // fields, so its rendering depends on that helper. Any new field must be added here by hand
      // to show up in the output.
      return "RecoverySettingsData {" +
            StringUtil.indent("\n" +
                  StringUtils.toStringMemberObject("_vmName = ", _vmName), false) +
            "," +
            StringUtil.indent("\n" +
                  StringUtils.toStringMemberObject("_recoverySettingsSpec = ", _recoverySettingsSpec), false) +
            "," +
            StringUtil.indent("\n" +
                  StringUtils.toStringMemberObject("_manualIpCustomizationEnabled = ", _manualIpCustomizationEnabled), false) +
            "," +
            StringUtil.indent("\n" +
                  StringUtils.toStringMemberObject("_vmToolsStatus = ", _vmToolsStatus), false) +
            "\n}";
   }
}
