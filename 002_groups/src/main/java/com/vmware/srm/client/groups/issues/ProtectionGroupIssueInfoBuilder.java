/*
 * Turns a protection group's status into a warning issue, or into no issue at all. Only three
 * statuses produce an issue. For a group on the local site, the issue points at the group itself.
 * For a remote group, the peer group reference is first read from the group's peer info, and the
 * issue points at that peer instead.
 */
package com.vmware.srm.client.groups.issues;

import com.vmware.dr.client.shared.data.groups.GroupStatus;
import com.vmware.dr.client.shared.issues.data.IssueInfo;
import com.vmware.dr.client.shared.issues.data.IssueStatus;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.groups.util.GroupL10N;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.constants.dr.replication.PROTECTION_GROUP;

public class ProtectionGroupIssueInfoBuilder {

   static Promise<IssueInfo> createIssueInfo(SrmServersView view,
         ManagedObjectReference groupRef, GroupStatus groupStatus,
         String groupName, boolean isLocal) {
      String descriptionKey = null;

      // groupStatus must not be null, because a switch on a null enum throws a
      // NullPointerException.
      switch (groupStatus) {
      case NotConfigured:
         descriptionKey = "group.issue.notConfigured";
         break;
      case PartiallyRecovered:
         descriptionKey = "group.issue.partiallyRecovered";
         break;
      case PartiallyReprotected:
         descriptionKey = "group.issue.partiallyReprotected";
         break;
      default:
      }

      // Any status other than the three above resolves to null rather than to an issue, so callers
      // must allow a null result.
      if (descriptionKey == null) {
         return Promises.resolve(null);
      }

      String localizedDescription = GroupL10N.localize(descriptionKey);

      if (isLocal) {
         return Promises.resolve(new IssueInfo(groupRef, groupName,
               localizedDescription, null, IssueStatus.warning, null,
               GroupL10N.localize("group.issue.type")));
      } else {
         // Only the remote case needs a property collector round trip. The issue is built once the
         // peer group reference arrives.
         Promise<PcResult> pcPromise = PCUtil.retrieveProperties(view, groupRef,
               new String[] { PROTECTION_GROUP.PEER_BASIC_INFO_.GROUP });

         return pcPromise.thenApply((pcResult) -> {
            // The issue is keyed to the peer group's reference but keeps this group's name.
            ManagedObjectReference groupPeerRef = (ManagedObjectReference) pcResult.getProperty(
                  groupRef, PROTECTION_GROUP.PEER_BASIC_INFO_.GROUP);

            return new IssueInfo(groupPeerRef, groupName, localizedDescription,
                  null, IssueStatus.warning, null,
                  GroupL10N.localize("group.issue.type"));
         });
      }
   }
}
