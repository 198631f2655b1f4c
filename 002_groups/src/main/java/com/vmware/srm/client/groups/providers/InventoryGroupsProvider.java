/*
 * Supplies inventory GroupData for VM and storage-profile protection groups by combining each
 * group's name from the property collector result with its status from GroupStatusProvider. The
 * query asks only for the name, while the status is fetched asynchronously and joined to the names
 * when its promise completes.
 */
package com.vmware.srm.client.groups.providers;

import com.vmware.dr.client.shared.data.groups.GroupData;
import com.vmware.dr.client.shared.data.groups.GroupStatus;
import com.vmware.dr.client.shared.providers.inventory.PCInventoryProvider;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.srm.client.groups.inventory.data.GroupStatusData;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.constants.dr.replication.PROTECTION_GROUP;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class InventoryGroupsProvider extends PCInventoryProvider<GroupData> {

   @Override
   protected Set<String> getSupportedMorefTypes() {
      Set<String> result = new HashSet<>();
      result.add("DrReplicationStorageProfileProtectionGroup");
      result.add("DrReplicationVmProtectionGroup");

      return result;
   }

   @Override
   public List<PropertyCollector.ObjectSpec> getObjectSpec(Collection<ManagedObjectReference> moRefs) {
      return Collections.emptyList();
   }

   @Override
   public List<PropertyCollector.PropertySpec> getPropertySpec() {
      return Collections.singletonList(PCUtil.createPropertySpec(
            "DrReplicationProtectionGroup",
            new String[] { PROTECTION_GROUP.BASIC_SETTINGS_.NAME }));
   }

   @Override
   public Stream<GroupData> getResultInt(PcResult pcResult,
                                         Collection<ManagedObjectReference> moRefs,
                                         ServersView view) {
      // Handle empty moRef case.
      if (pcResult == null || moRefs.isEmpty()) {
         return Streams.empty();
      }

      // Status for all the groups is requested in one call with the same refs.
      final Promise<GroupStatusProvider.GroupToStatusWithErrors> groupToStatusWithErrorsPromise =
            GroupStatusProvider.getStatus(moRefs.toArray(new ManagedObjectReference[moRefs.size()]), view);


      return groupToStatusWithErrorsPromise.thenApply(statusResult -> {
         final List<GroupStatusProvider.GroupToStatus> groupToStatuses = statusResult.getGroupToStatuses();
         // Collectors.toMap throws IllegalStateException if two status entries share a ref.
         final Map<ManagedObjectReference, GroupStatusData> groupToStatus =
               groupToStatuses.stream().collect(Collectors.toMap(GroupStatusProvider.GroupToStatus::getRef,
                     item -> new GroupStatusData(item.getStatus())));

         // The output keeps the order of moRefs and has one item per ref, even when no status came
         // back for it.
         final List<GroupData> result = moRefs.stream().map(ref -> {
            final GroupData pgData = new GroupData();
            pgData.setMoRef(new MoRefData(ref));

            pgData.setName((String) pcResult.getProperty(ref, PROTECTION_GROUP.BASIC_SETTINGS_.NAME));

            GroupStatusData statusData = groupToStatus.get(ref);
            // Groups missing from the status result show Unknown.
            pgData.setData(statusData != null ? statusData : new GroupStatusData(GroupStatus.Unknown));

            return pgData;
         }).collect(Collectors.toList());

         return result;
      }).toStream().flatMap(Streams::from);
   }
}
