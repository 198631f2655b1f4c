/*
 * Pairs a group reference with an array of VM references as DrData through unchecked getters and
 * setters. toString prints the simple class name and then both fields on indented name = value
 * lines, separated by a comma.
 */
package com.vmware.srm.client.groups.vms.actions.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class ProtectionGroupRemoveVmActionData implements DrData {
   private MoRefData _groupMoRef;

   /**
    * Stored and returned as the same array instance, so a caller changing its elements also
    * changes what this object holds.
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
      return ProtectionGroupRemoveVmActionData.class.getSimpleName() + " {" + StringUtil
              .indent("\n" + StringUtils.toStringMemberObject("_groupMoRef = ", _groupMoRef), false) + "," + StringUtil
              .indent("\n" + StringUtils.toStringMemberObject("_vmMoRefs = ", _vmMoRefs), false) + "\n" + "}";
   }
}
