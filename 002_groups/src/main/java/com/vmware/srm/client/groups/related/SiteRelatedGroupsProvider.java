/*
 * Builds display data for the protection groups reached from a server's replication manager. The
 * server's service content is fetched first, then a property-collector filter starts at the
 * replication manager, follows its protectionGroup property and requests each group's name,
 * description and state. The retrieval runs through the server view held since construction. Each
 * returned reference becomes one group data object with its reference, name, description and
 * converted state, in the order the result lists the references.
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
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.vim.binding.dr.ServiceInstanceContent;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.constants.dr.replication.PROTECTION_GROUP;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SiteRelatedGroupsProvider implements RelatedObjectsProvider<SrmServer, GroupData> {

   /**
    * Server view used to run the property retrieval; it is set once by the constructor.
    */
   private ServersView _view;

   public SiteRelatedGroupsProvider(ServersView view) {
      _view = view;
   }

   @Override
   public Promise<? extends Collection<GroupData>> getRelatedObjects(SrmServer source) {
      // The service content is fetched first because the replication manager reference comes
      // from it.
      return source.service()
            .getContent().thenCompose(this::getGroupsFromSite);
   }

   private Promise<? extends List<GroupData>> getGroupsFromSite(ServiceInstanceContent srmContent) {
      ObjectSpecBuilder builder = new ObjectSpecBuilder(srmContent.getReplicationManager(), true);
      // The traversal must be added before build, so the built object spec reaches the protection
      // groups and not only the manager itself.
      builder.traverseTo("protectionGroup");
      PropertyCollector.FilterSpec filter = PCUtil.createFilterSpec(builder.build(),
            new PropertyCollector.PropertySpec[] { PCUtil.createPropertySpec(
                  "DrReplicationProtectionGroup",
                  new String[] { PROTECTION_GROUP.BASIC_SETTINGS_.NAME,
                        PROTECTION_GROUP.BASIC_SETTINGS_.DESCRIPTION,
                        "state" }) }
      );
      Promise<PcResult> groupsResultPromise = PCUtil.retrieveProperties(_view,
            new PropertyCollector.FilterSpec[] { filter });
      return groupsResultPromise.thenApply(groupsResult -> {
         List<GroupData> result = new ArrayList<>();
         // A null result or one with no references yields an empty, mutable list rather than null,
         // so callers never see a missing collection.
         if (groupsResult == null || groupsResult.getMoRefs().isEmpty()) {
            return result;
         }
         for (ManagedObjectReference ref : groupsResult.getMoRefs()) {
            GroupData pgData = new GroupData();
            pgData.setMoRef(new MoRefData(ref));
            pgData.setName((String) groupsResult.getProperty(ref,
                  PROTECTION_GROUP.BASIC_SETTINGS_.NAME));
            pgData.setDescription((String) groupsResult.getProperty(ref,
                  PROTECTION_GROUP.BASIC_SETTINGS_.DESCRIPTION));
            // Set state
            ProtectionGroup.State propertyState = (ProtectionGroup.State) groupsResult.getProperty(ref,
                  "state");
            // The raw state is converted by ProtectionGroupState.fromState and wrapped; a missing
            // state property reaches fromState as null.
            pgData.setData(new GroupStateData(ProtectionGroupState.fromState(propertyState)));
            result.add(pgData);
         }
         return result;
      });
   }
}
