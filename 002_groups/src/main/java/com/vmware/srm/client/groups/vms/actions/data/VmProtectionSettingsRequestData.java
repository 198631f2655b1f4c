/*
 * Carries the two references a VM protection settings request needs: the protection group and the
 * VM. Both start null and are set through plain setters; toString prints them as two labelled,
 * indented lines.
 */
package com.vmware.srm.client.groups.vms.actions.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

public class VmProtectionSettingsRequestData implements DrData {
   /**
    * Nothing in this class enforces that both references are set.
    */
   private MoRefData _groupRef;

   private MoRefData _vmRef;

   public MoRefData getGroupRef() {
      return _groupRef;
   }

   public void setGroupRef(MoRefData groupRef) {
      this._groupRef = groupRef;
   }

   public MoRefData getVmRef() {
      return _vmRef;
   }

   public void setVmRef(MoRefData vmRef) {
      this._vmRef = vmRef;
   }

   @Override
   public String toString() {
      return
         "VmProtectionSettingsRequestData {" +
            com.vmware.vim.vmomi.core.util.StringUtil.indent(
               "\n" + StringUtils.toStringMemberObject("_groupRef = ", _groupRef), false) +
            "," +
            com.vmware.vim.vmomi.core.util.StringUtil.indent(
               "\n" + StringUtils.toStringMemberObject("_vmRef = ", _vmRef), false) +
            "\n}";
   }
}
