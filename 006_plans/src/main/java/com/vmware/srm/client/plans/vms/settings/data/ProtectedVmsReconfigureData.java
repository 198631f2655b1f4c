/*
 * A request payload exchanged as DrData that names a recovery plan and the protected VMs in it to
 * reconfigure. Subclasses each add the one setting to apply and nest this class's toString output
 * inside their own. Both references are stored as given; the VM array is kept by reference, not
 * copied.
 */
package com.vmware.srm.client.plans.vms.settings.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class ProtectedVmsReconfigureData implements DrData {
   private MoRefData _planMoRef;
   private MoRefData[] _vmMoRefs;

   public MoRefData getPlanMoRef() {
      return _planMoRef;
   }

   public void setPlanMoRef(MoRefData planMoRef) {
      this._planMoRef = planMoRef;
   }

   public MoRefData[] getVmMoRefs() {
      return _vmMoRefs;
   }

   public void setVmMoRefs(MoRefData[] vmMoRefs) {
      this._vmMoRefs = vmMoRefs;
   }

   @Override
   public String toString() {
      // Builds a multi-line dump, putting each member on its own indented line with a comma
      // between them. How null or array members are rendered is left to toStringMemberObject.
      return "ProtectedVmsReconfigureData {" +
            StringUtil.indent("\n" +
                  StringUtils.toStringMemberObject("_planMoRef = ", _planMoRef), false) +
            "," +
            StringUtil.indent("\n" +
                  StringUtils.toStringMemberObject("_vmMoRefs = ", _vmMoRefs), false) +
            "\n}";
   }
}
