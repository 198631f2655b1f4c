/*
 * Base for VM-replicated protection groups. It fetches the state and the local and peer provider
 * details in one retrieval, decides from the state whether this site holds the protected side, and
 * passes that flag to the subclass. The subclass then reads the matching details synchronously,
 * and the result is wrapped in an already-resolved promise. The status mapping adds a
 * NotConfigured warning linking to the VMs view, on top of the partial recovery and reprotect
 * warnings.
 */
package com.vmware.srm.client.groups.issues.adapters;

import com.vmware.dr.client.shared.data.groups.GroupStatus;
import com.vmware.dr.client.shared.issues.data.IssueInfo;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.groups.util.GroupL10N;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.utils.ProtectionGroupUtil;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.constants.dr.replication.VM_PROTECTION_GROUP;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * VM protection group issue adapter.
 */
public abstract class VmProtectionGroupIssueAdapter extends ProtectionGroupIssueAdapter {
   private static final Logger LOGGER =
         LoggerFactory.getLogger(VmProtectionGroupIssueAdapter.class);

   /**
    * Both detail paths are fetched because the state that selects between them arrives in the same
    * result.
    */
   private static final String[] GROUP_PROPERTIES = new String[] {
         "state",
         "provider",
         "providerDetails",
         VM_PROTECTION_GROUP.PEER_.PROVIDER_DETAILS
   };

   public VmProtectionGroupIssueAdapter(SrmServersView view) {
      super(view);
   }

   @Override
   protected String[] getGroupProperties() {
      return GROUP_PROPERTIES;
   }

   @Override
   protected IssueInfo getStatusIssue(
         ManagedObjectReference groupRef, GroupStatus groupStatus) {
      // Only NotConfigured carries an action id; the partial-state issues have none.
      switch (groupStatus) {
         case NotConfigured:
            return createIssueInfo(
                  groupRef,
                  GroupL10N.localize("group.issue.vmpg.notConfigured"),
                  getVmsViewActionId());
         case PartiallyRecovered:
            return createIssueInfo(groupRef, GroupL10N.localize("group.issue.partiallyRecovered"));
         case PartiallyReprotected:
            return createIssueInfo(groupRef, GroupL10N.localize("group.issue.partiallyReprotected"));
         default:
            return null;
      }
   }

   @Override
   protected Promise<List<IssueInfo>> createIssuesFromPcResult(
         PcResult pcResults,
         ManagedObjectReference groupRef) {
      LOGGER.trace("Create issues info for {}.", groupRef);

      ProtectionGroup.State state =
            (ProtectionGroup.State) pcResults.getProperty(groupRef, "state");

      LOGGER.trace("Group state: {}.", state);

      // Evaluated once here, so subclasses read either local or peer details and never both.
      boolean isGroupFromProtectedSite =
            ProtectionGroupUtil.isProtectionGroupInProtectedSiteState(state);

      // No further remote work happens, so the issues are returned through an already-resolved
      // promise.
      return Promises.resolve(getProviderConfigurationIssues(pcResults, groupRef, isGroupFromProtectedSite));
   }

   protected abstract List<IssueInfo> getProviderConfigurationIssues(
         PcResult pcResults,
         ManagedObjectReference groupRef,
         boolean isGroupFromProtectedSite);

   /**
    * Overridable action id for the not-configured issue; the default matches the id the ABR and
    * HBR adapters use for their own issues.
    */
   protected String getVmsViewActionId() {
      return "viewVmpgVms";
   }
}
