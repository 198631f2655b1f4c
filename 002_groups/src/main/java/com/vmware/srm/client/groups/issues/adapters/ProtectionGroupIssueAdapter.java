/*
 * Collects warnings for one protection group in two steps: a status issue computed directly from
 * the supplied GroupStatus, then configuration issues read asynchronously through the property
 * collector. Subclasses supply the property paths to fetch, the status mapping and the conversion
 * of fetched properties into issues. getConfigurationIssues retrieves exactly the paths from
 * getGroupProperties, so a conversion can only read paths listed there. Every issue built by
 * createIssueInfo is a warning carrying the localized group issue type.
 */
package com.vmware.srm.client.groups.issues.adapters;

import com.vmware.dr.client.shared.data.groups.GroupStatus;
import com.vmware.dr.client.shared.issues.data.IssueInfo;
import com.vmware.dr.client.shared.issues.data.IssueStatus;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.groups.util.GroupL10N;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Protection group issue adapter.
 */
public abstract class ProtectionGroupIssueAdapter {
   private static final Logger LOGGER = LoggerFactory.getLogger(ProtectionGroupIssueAdapter.class);

   /**
    * Server view used for property retrieval; subclasses also pass it to their own lookups.
    */
   protected final SrmServersView _view;

   public ProtectionGroupIssueAdapter(SrmServersView view) {
      this._view = view;
   }

   /**
    * Returns protection group issues for provided ProtectionGroup and its status.
    *
    * @param groupRef
    *           protection group
    * @param status
    *           protection group status
    * @return promise of list of issues
    */
   public Promise<DrDataList<IssueInfo>> getIssues(
         ManagedObjectReference groupRef, GroupStatus status) {
      LOGGER.trace("Retrieve protection group issues for {}.", groupRef);

      // Computed before any remote call, so a status issue, when present, is always the first
      // element of the result.
      IssueInfo statusIssue = getStatusIssue(groupRef, status);

      DrDataList<IssueInfo> issues = new DrDataList<>();
      if (statusIssue != null) {
         issues.add(statusIssue);
      }

      // The list returned is the one created above, with configuration issues appended after the
      // status issue once retrieval completes.
      return getConfigurationIssues(groupRef)
            .thenApply(configIssues -> {
               issues.addAll(configIssues);
               return issues;
            });
   }

   protected abstract String[] getGroupProperties();

   protected abstract IssueInfo getStatusIssue(
         ManagedObjectReference groupRef, GroupStatus groupStatus);

   protected abstract Promise<List<IssueInfo>>
         createIssuesFromPcResult(PcResult pcResults, ManagedObjectReference groupRef);

   /**
    * Returns configuration issues for provided protection group.
    *
    * @param groupRef
    *           protection group
    */
   protected Promise<List<IssueInfo>> getConfigurationIssues(ManagedObjectReference groupRef) {
      LOGGER.trace("Retrieve configuration issues for {}.", groupRef);

      // thenCompose is used because the subclass conversion may start further asynchronous work,
      // as the storage profile adapter does.
      return PCUtil.retrieveProperties(this._view, groupRef, getGroupProperties())
            .thenCompose(pcResult -> createIssuesFromPcResult(pcResult, groupRef));
   }

   /**
    * Variant with no action id; the issue then offers no navigation action.
    */
   protected IssueInfo createIssueInfo(ManagedObjectReference groupRef, String localizedDescription) {
      return createIssueInfo(groupRef, localizedDescription, null);
   }

   /**
    * The second and fourth IssueInfo arguments are always null, and the status is fixed to
    * warning.
    */
   protected IssueInfo createIssueInfo(
         ManagedObjectReference groupRef,
         String localizedDescription,
         String actionId) {
      return new IssueInfo(
            groupRef,
            null,
            localizedDescription,
            null,
            IssueStatus.warning,
            actionId,
            GroupL10N.localize("group.issue.type"));
   }

}
