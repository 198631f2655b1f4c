/*
 * Decides whether the add and remove datastore group actions are available for a VM protection
 * group, and resolves an empty list for any other object type. Two asynchronous lookups run side
 * by side: the group's status, and, only when removal is requested, the assigned datastore groups,
 * which are compared against the selection carried in the secondary context. thenCombine joins
 * them. Both actions require status OK or NotConfigured, and removal also requires that at least
 * one assigned datastore group stays unselected.
 */
package com.vmware.srm.client.groups.actions;

import com.vmware.dr.client.shared.data.groups.GroupStatus;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.groups.providers.DatastoreGroupsProvider;
import com.vmware.srm.client.groups.providers.GroupStatusProvider;
import com.vmware.srm.client.infrastructure.actions.SrmActionsRequestHandler;
import com.vmware.srm.client.infrastructure.actions.data.ActionAvailabilityData;
import com.vmware.srm.client.infrastructure.actions.data.ActionsRequestData;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;

/**
 * Handler providing the datastore group actions availability.
 */
public class DatastoreGroupActionsProvider extends SrmActionsRequestHandler {
   @Override
   protected Promise<DrDataList<ActionAvailabilityData>> handleImpl(
         ActionsRequestData requestData, SrmRequestContext context) {
      MoRefData groupMoRef = requestData.getContext();

      // return an empty list for objects other than VM protection groups
      if (!"DrReplicationVmProtectionGroup".equals(groupMoRef.getType())) {
         return Promises.resolve(DrDataList.empty());
      }

      SrmServersView view = (SrmServersView)context.view();
      List<String> actionIds = Arrays.asList(requestData.getActionIds());
      Promise<Boolean> removeDatastoresAvailabilityPromise;

      // The datastore group lookup runs only when removal was requested; otherwise removal
      // resolves to false without any remote call.
      if (actionIds.contains("removeDatastoreGroup")) {
         DatastoreGroupsProvider provider = new DatastoreGroupsProvider();
         removeDatastoresAvailabilityPromise = provider.getAssignedDatastoreGroupsData(groupMoRef, view)
            .thenApply(datastoreGroupData -> {
               // removing is allowed only when not all datastore groups are selected
               if (!CollectionUtils.isEmpty(datastoreGroupData)
                  && !ArrayUtils.isEmpty(requestData.getSecondaryContext())) {
                  // Only counts are compared. Example: 3 assigned groups with 2 selected gives 3 >
                  // 2, so removal is allowed; selecting all 3 gives false.
                  return datastoreGroupData.size() > requestData.getSecondaryContext().length;
               } else {
                  // With no assigned groups or an empty selection, removal is reported
                  // unavailable.
                  return Boolean.FALSE;
               }
            });
      } else {
         removeDatastoresAvailabilityPromise = Promises.resolve(Boolean.FALSE);
      }

      // materialize turns a failed status lookup into an unsuccessful result instead of failing
      // the whole response; the status then becomes null and both actions are reported
      // unavailable.
      return GroupStatusProvider.getStatus(groupMoRef, view).materialize()
         .thenCombine(removeDatastoresAvailabilityPromise,
            (groupStatusPromiseResult, removeDatastoresAvailability) -> {
               GroupStatus groupStatus = groupStatusPromiseResult.isSuccessful() ?
                  groupStatusPromiseResult.getResult() :
                  null;
               boolean editGroupAvailability =
                  GroupStatus.OK.equals(groupStatus)
                     || GroupStatus.NotConfigured.equals(groupStatus);
               // Only the requested action ids get an entry, so an unrequested action is omitted
               // rather than reported false.
               DrDataList<ActionAvailabilityData> actionsList = new DrDataList<>();

               // Actions on datastore groups share the status with protection group, so they are
               // available only in Ok or NotConfigured status.
               if (actionIds.contains("addDatastoreGroup")) {
                  actionsList.add(new ActionAvailabilityData("addDatastoreGroup",
                     editGroupAvailability));
               }

               // If all datastore groups are selected, removing is not allowed,
               // protection group requires at least one datastore group
               if (actionIds.contains("removeDatastoreGroup")) {
                  actionsList.add(new ActionAvailabilityData("removeDatastoreGroup",
                     editGroupAvailability && removeDatastoresAvailability));
               }

               return actionsList;
            });
   }
}
