/*
 * Carries one group reference and an array of VM references as DrData, with plain getters and
 * setters that neither validate nor copy. toString prints both fields as indented name = value
 * lines inside braces, led by the simple class name.
 */
package com.vmware.srm.client.groups.vms.actions.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class ProtectedVmRemoveProtectionActionData implements DrData {
   private MoRefData _groupMoRef;

   /**
    * The setter keeps the caller's array, so edits made to it after the call remain visible
    * through getVmMoRefs.
    */
   private MoRefData[] _vmMoRefs;

   public MoRefData getGroupMoRef() {
      return _groupMoRef;
   }

   public void setGroupMoRef(MoRefData groupMoRef) {
      _groupMoRef = groupMoRef;
   }

   public MoRefData[] getVmMoRefs() {
      return _vmMoRefs;
   }

   public void setVmMoRefs(MoRefData[] vmMoRefs) {
      _vmMoRefs = vmMoRefs;
   }

   @Override
   public String toString() {
      return ProtectedVmRemoveProtectionActionData.class.getSimpleName() + " {" + StringUtil
              .indent("\n" + StringUtils.toStringMemberObject("_groupMoRef = ", _groupMoRef), false) + "," + StringUtil
              .indent("\n" + StringUtils.toStringMemberObject("_vmMoRefs = ", _vmMoRefs), false) + "\n" + "}";
   }
}
