/*
 * One VM entry carried as DrData: its reference and name, a selection flag, a protection flag, a
 * VmProtectionStatus and a replication status string. The fields are public and have no accessors,
 * so callers read and write them directly. The booleans default to false and the references to
 * null.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class HbrVmData implements DrData {

   public boolean selected;
   public VmProtectionStatus protectionStatus;
   /**
    * Kept apart from protectionStatus; nothing in this class keeps the two consistent.
    */
   public boolean isProtected;
   public MoRefData vm;
   public String name;
   public String replicationStatus;

   /** Returns a string representation of the object */
   @Override
   public String toString() {
      // Uses the same multi-line layout as the group info beans, one field per line.
      return "HbrVmData {"
                 + StringUtil.indent("\n" + StringUtils.toStringMemberObject("selected = ", selected), false) + ","
                 + StringUtil.indent("\n" + StringUtils.toStringMemberObject("protectionStatus = ", protectionStatus),
                          false)
                 + ","
                 + StringUtil.indent("\n" + StringUtils.toStringMemberObject("isProtected = ", isProtected), false) + ","
                 + StringUtil.indent("\n" + StringUtils.toStringMemberObject("vm = ", vm), false) + ","
                 + StringUtil.indent("\n" + StringUtils.toStringMemberObject("name = ", name), false) + ","
                 + StringUtil.indent("\n" + StringUtils.toStringMemberObject("replicationStatus = ", replicationStatus),
                          false)
                 + "\n" + "}";
   }
}
