/*
 * Carries one replication group's display name, its ReplicationGroupId, a protected VM count, and
 * warning and error messages as plain string arrays, as a DrData value that request handlers can
 * exchange. Every field is filled through its setter after the default constructor runs, so any
 * field never set stays null, or zero for the count.
 */
package com.vmware.srm.client.groups.replicationGroups.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class ReplicationGroupData implements DrData {
   private String _groupName;
   private String[] _warnings;
   private String[] _errors;
   private ReplicationGroupId _replicationGroup;
   /**
    * Plain int with no range check, so zero means either that no VMs are protected or that the
    * setter was never called.
    */
   private int _protectedVmsCount;

   public String getGroupName() {
      return _groupName;
   }

   public void setGroupName(String groupName) {
      _groupName = groupName;
   }

   public ReplicationGroupId getReplicationGroup() {
      return _replicationGroup;
   }

   public void setReplicationGroup(ReplicationGroupId replicationGroup) {
      _replicationGroup = replicationGroup;
   }

   public int getProtectedVmsCount() {
      return _protectedVmsCount;
   }

   public void setProtectedVmsCount(int protectedVmsCount) {
      _protectedVmsCount = protectedVmsCount;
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

   @Override
   public String toString() {
      // Each field goes through toStringMemberObject and then StringUtil.indent after a leading
      // newline, giving the header, one indented line per field separated by commas, and a closing
      // brace on its own line.
      return "ReplicationGroupData {"
         + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_groupName = ", _groupName), false)
         + ","
         + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_warnings = ", _warnings), false)
         + ","
         + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_errors = ", _errors), false)
         + ","
         + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_replicationGroup = ", _replicationGroup), false)
         + ","
         + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_protectedVmsCount = ", _protectedVmsCount), false)
         + "\n}";
   }
}
