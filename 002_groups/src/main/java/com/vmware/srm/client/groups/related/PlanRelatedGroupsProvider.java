/*
 * Reads the protection groups of a recovery plan, for use as the delegate of
 * GenericRelatedGroupsProvider. One property-collector query starts at the plan, follows its local
 * protection group list and returns the name, description and state of each group. Each returned
 * reference becomes one GroupData. Every call issues a new query.
 */
package com.vmware.srm.client.groups.related;

import com.vmware.dr.client.shared.data.groups.GroupData;
import com.vmware.dr.client.shared.data.groups.GroupStateData;
import com.vmware.dr.client.shared.providers.related.RelatedObjectsProvider;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.commonData.ProtectionGroupState;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.constants.dr.recovery.RECOVERY_PLAN;
import com.vmware.vim.constants.dr.replication.PROTECTION_GROUP;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * RelatedObjectsProvider for protection groups related objects
 */
public class PlanRelatedGroupsProvider implements RelatedObjectsProvider<ManagedObjectReference, GroupData> {

   private ServersView _view;

   public PlanRelatedGroupsProvider(ServersView view) {
      this._view = view;
   }

   @Override
   public Promise<? extends Collection<GroupData>> getRelatedObjects(ManagedObjectReference source) {
      return getGroupsFromPlan(source);
   }

   private Promise<? extends List<GroupData>> getGroupsFromPlan(ManagedObjectReference planRef) {
      ObjectSpecBuilder builder = new ObjectSpecBuilder(planRef, true);
      // The traversal reaches groups through the plan's local settings, so only groups listed
      // there are read.
      builder.traverseTo(RECOVERY_PLAN.LOCAL_SETTINGS_.PROTECTION_GROUPS);

      // Properties are requested for the DrReplicationProtectionGroup type. Name and description
      // fill the row text, and state fills GroupStateData.
      PropertyCollector.FilterSpec filter = PCUtil.createFilterSpec(builder.build(),
            new PropertyCollector.PropertySpec[] { PCUtil.createPropertySpec("DrReplicationProtectionGroup",
                  new String[] { PROTECTION_GROUP.BASIC_SETTINGS_.NAME,
                        PROTECTION_GROUP.BASIC_SETTINGS_.DESCRIPTION, "state" }) });

      Promise<PcResult> groupsResultPromise = PCUtil.retrieveProperties(_view,
            new PropertyCollector.FilterSpec[] { filter });

      return groupsResultPromise.thenApply(groupsResult -> {
         List<GroupData> result = new ArrayList<>();
         // A null result or one with no references resolves to an empty list, so a plan without
         // groups yields an empty answer rather than an error.
         if (groupsResult == null || groupsResult.getMoRefs().isEmpty()) {
            return result;
         }

         // Every reference in the result becomes one GroupData, kept in the result's order.
         for (ManagedObjectReference ref : groupsResult.getMoRefs()) {
            GroupData pgData = new GroupData();
            pgData.setMoRef(new MoRefData(ref));
            pgData.setName((String) groupsResult.getProperty(ref, PROTECTION_GROUP.BASIC_SETTINGS_.NAME));
            pgData.setDescription(
                  (String) groupsResult.getProperty(ref, PROTECTION_GROUP.BASIC_SETTINGS_.DESCRIPTION));
            ProtectionGroup.State propertyState = (ProtectionGroup.State) groupsResult.getProperty(ref, "state");
            // The state is stored as ProtectionGroupState. GenericRelatedGroupsProvider reads
            // state again from its own query for the fields it derives.
            pgData.setData(new GroupStateData(ProtectionGroupState.fromState(propertyState)));

            result.add(pgData);
         }

         return result;
      });
   }
}
