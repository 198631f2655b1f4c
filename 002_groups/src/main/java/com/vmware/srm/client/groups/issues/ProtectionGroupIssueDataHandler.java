/*
 * Connects protection groups to the shared per-object issue handler. The base class is given
 * getRelatedGroupsForSite as its dispatch path. Each related group it passes to createIssueInfo
 * becomes an issue through ProtectionGroupIssueInfoBuilder, using the group's reference, status
 * and name.
 */
package com.vmware.srm.client.groups.issues;

import com.vmware.dr.client.shared.data.groups.GroupStatus;
import com.vmware.dr.client.shared.data.groups.RelatedGroupData;
import com.vmware.dr.client.shared.issues.SrmObjectIssueDataHandler;
import com.vmware.dr.client.shared.issues.data.IssueInfo;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ProtectionGroupIssueDataHandler extends
      SrmObjectIssueDataHandler<RelatedGroupData> {

   @Override
   protected String getDispatchPath() {
      return "getRelatedGroupsForSite";
   }

   @Override
   protected Promise<IssueInfo> createIssueInfo(SrmServersView view, RelatedGroupData group, boolean isLocal) {
      ManagedObjectReference groupRef = group.getMoRef();
      GroupStatus groupStatus = group.getStatus();
      String groupName = group.getName();

      // The returned promise resolves to null when the group's status does not call for an issue.
      return ProtectionGroupIssueInfoBuilder.createIssueInfo(view, groupRef,
            groupStatus, groupName, isLocal);
   }

}
