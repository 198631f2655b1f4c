/*
 * Holds the result of a replication-group lookup. It keeps the groups found, each with its own
 * VMs, and a separate list of VMs that carry errors or warnings. Both lists start null, and their
 * setters replace them whole by reference with no copying.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup.data.vvol;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

import java.util.List;

/**
 * Get replication groups result parser object
 */
public class VvolReplicationGroupsResponseData implements DrData {

   /**
    * Null until setReplicationGroups is called. Each entry carries its own VM list.
    */
   private List<VvolReplicationGroupData> _replicationGroups;

   /**
    * Holds information about VMs with issues, e.g. errors, warnings.
    */
   private List<VvolVmInfoData> _vmsWithIssues;

   public List<VvolReplicationGroupData> getReplicationGroups() {
      return _replicationGroups;
   }

   public void setReplicationGroups(List<VvolReplicationGroupData> replicationGroups) {
      this._replicationGroups = replicationGroups;
   }

   public List<VvolVmInfoData> getVmsWithIssues() {
      return _vmsWithIssues;
   }

   public void setVmsWithIssues(List<VvolVmInfoData> vmsWithIssues) {
      this._vmsWithIssues = vmsWithIssues;
   }

   @Override
   public String toString() {
      // Prints both lists, one per indented line.
      return "VvolReplicationGroupsResponseData {"
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_replicationGroups = ", this._replicationGroups), false)
            + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_vmsWithIssues = ", this._vmsWithIssues), false)
            + "\n}";
   }
}
