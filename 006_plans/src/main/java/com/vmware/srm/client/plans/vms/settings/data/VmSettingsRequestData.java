/*
 * Request payload naming a protected VM and a recovery plan by managed-object reference. Its
 * toString prints each reference on its own indented line for logging.
 */
package com.vmware.srm.client.plans.vms.settings.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class VmSettingsRequestData implements DrData {

   private MoRefData protectedVmRef;
   private MoRefData planRef;

   public VmSettingsRequestData() {
   }

   public MoRefData getProtectedVmRef() {
      return this.protectedVmRef;
   }

   public void setProtectedVmRef(MoRefData protectedVmRef) {
      this.protectedVmRef = protectedVmRef;
   }

   public MoRefData getPlanRef() {
      return planRef;
   }

   public void setPlanRef(MoRefData planRef) {
      this.planRef = planRef;
   }

   @Override
   public String toString() {
      // The text is built by concatenation as an opening line, one indented line per member
      // separated by a comma, and a closing brace on a new line.
      String str = "VmSettingsRequestData {";

      str += StringUtil.indent("\n" + StringUtils.toStringMemberObject("protectedVmRef = ", this.protectedVmRef), false);
      str += ",";
      str += StringUtil.indent("\n" + StringUtils.toStringMemberObject("planRef = ", this.planRef), false);
      str += "\n}";

      return str;
   }
}
