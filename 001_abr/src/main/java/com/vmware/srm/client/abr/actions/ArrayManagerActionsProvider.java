/*
 * Answers an actions-availability request for array manager views by resolving site connectivity,
 * then storage privileges, and turning them into ActionAvailabilityData entries for the requested
 * action ids. handleImpl collects the stream built by getActionsList. That method decides which
 * sites to check from the managers selected in additionalData. It calls hasModifyPrivilege for
 * service instance privileges and hasModifyManagerPrivilege for per-manager privileges, and feeds
 * the results to the three get...Action builders, each of which emits nothing unless its id was
 * requested.
 */
package com.vmware.srm.client.abr.actions;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.srm.client.abr.am.utils.ArrayManagerUtils;
import com.vmware.srm.client.infrastructure.actions.SrmActionsRequestHandler;
import com.vmware.srm.client.infrastructure.actions.data.ActionAvailabilityData;
import com.vmware.srm.client.infrastructure.actions.data.ActionsRequestData;
import com.vmware.srm.client.infrastructure.connectivity.data.SrmConnectedData;
import com.vmware.srm.client.infrastructure.connectivity.utils.ConnectivityUtil;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmPairSetup;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.impl.vmomi.ClientUtils;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Provides action availability information for Array Managers widgets.
 */
public class ArrayManagerActionsProvider extends SrmActionsRequestHandler {

   /**
    * Keys read from the request's additionalData map: the selected local and remote manager
    * references, each itself a map, and the selected item's enabled flag.
    */
   private static final String LOCAL_MANAGER_PROPERTY = "localArrayManagerRef";
   private static final String REMOTE_MANAGER_PROPERTY = "remoteArrayManagerRef";
   private static final String ENABLED_PROPERTY = "enabled";
   /**
    * Keys inside each manager reference map, read by createMoRef to rebuild a
    * ManagedObjectReference.
    */
   private static final String MOREF_TYPE_PROPERTY = "type";
   private static final String MOREF_VALUE_PROPERTY = "value";
   private static final String MOREF_GUID_PROPERTY = "serverGuid";

   @Override
   protected Promise<DrDataList<ActionAvailabilityData>> handleImpl(
         ActionsRequestData requestData, SrmRequestContext context) {
      // Folds the asynchronous stream into one list; the same list instance is mutated and
      // returned as the accumulator for each item.
      return getActionsList(requestData, context).reduce(
            new DrDataList<ActionAvailabilityData>(),
            (list, item) -> {
               list.add(item);
               return list;
            });
   }

   private Stream<ActionAvailabilityData> getActionsList(ActionsRequestData requestData,
         SrmRequestContext context) {

      // Action ids are only tested with contains, so their order and any duplicates do not matter.
      List<String> actionIds = Arrays.asList(requestData.getActionIds());

      SrmServersView view = (SrmServersView) context.view();
      Promise<SrmConnectedData> connectedDataPromise =
            ConnectivityUtil.getSrmConnectedData(requestData.getContext(), view);

      // thenCompose yields a promise of a stream; it is turned into a stream of streams and
      // flattened with identity at the end.
      return connectedDataPromise.thenCompose(connectedData -> {

         boolean checkLocalPrivileges;
         boolean checkRemotePrivileges;
         Map<String,Object> additionalData = requestData.getAdditionalData();
         // With no selection the local site is always checked, and the remote site only when the
         // user is authenticated and the remote site is connected. With a selection each side is
         // checked only if its manager reference is present, and the remote side still needs the
         // connection.
         if (additionalData == null || additionalData.isEmpty()) {
            // no selected arrayManagerRef received - get common privileges
            checkLocalPrivileges = true;
            checkRemotePrivileges = connectedData.isAuthenticated()
                  && connectedData.isRemoteSiteConnected();
         } else {
            checkLocalPrivileges = additionalData.get(LOCAL_MANAGER_PROPERTY) != null;
            checkRemotePrivileges = connectedData.isAuthenticated()
                  && connectedData.isRemoteSiteConnected()
                  && additionalData.get(REMOTE_MANAGER_PROPERTY) != null;
         }

         Promise<Boolean> hasModifyPrivilegePromise =
               hasModifyPrivilege(context, checkLocalPrivileges, checkRemotePrivileges);
         return hasModifyPrivilegePromise.thenCompose(hasModifyPrivilege -> {
            // An empty selection yields an empty stream whatever the privilege result, so no
            // action entries are returned in that case.
            if (additionalData == null || additionalData.isEmpty()) {
               return Promises.resolve(Streams.<ActionAvailabilityData>empty());
            }

            // Discover always checks the local manager reference, and the remote one only when
            // checkRemotePrivileges is set.
            Promise<Boolean> isDiscoverAvailablePromise = hasModifyManagerPrivilege(
                  view, additionalData, true, checkRemotePrivileges);
            // Edit remote checks only the remote manager when one is selected; otherwise it falls
            // back to the remote site's service instance privilege, which is requested even when
            // the remote site is not connected.
            Promise<Boolean> isEditRemoteAvailablePromise =
                  additionalData.get(REMOTE_MANAGER_PROPERTY) != null
                        ? hasModifyManagerPrivilege(view, additionalData,
                              false, checkRemotePrivileges)
                        : hasModifyPrivilege(context, false, true);

            // Remove is gated by the site-level privilege from hasModifyPrivilege, not by the
            // per-manager checks.
            Stream<ActionAvailabilityData> removeArrayManagersAction =
                  getRemoveArrayManagersAction(actionIds, hasModifyPrivilege, additionalData);

            // Both per-manager checks run concurrently; once both resolve, the three single-item
            // or empty streams are merged into one.
            return isDiscoverAvailablePromise
                  .thenCombine(isEditRemoteAvailablePromise,
                        (isDiscoverAvailable, isEditRemoteAvailable) -> removeArrayManagersAction
                              .merge(
                                    getDiscoverArrayPairsAction(
                                          actionIds, isDiscoverAvailable),
                                    getEditRemoteManagerAction(
                                          actionIds, isEditRemoteAvailable)));
         });
      }).toStream().flatMap(Function.identity());
   }

   /**
    * Builds DrServiceInstance references for the local server guid and the paired server guid,
    * then asks for storage privileges on the selected ones, passing null for a side that is not
    * checked. The result is true if any returned privilege is granted; local false and remote true
    * gives true. Both references are built before the flags are read, so the context must supply
    * an SrmServer and an SrmPairSetup.
    */
   private Promise<Boolean> hasModifyPrivilege(
         SrmRequestContext context, boolean checkLocalPrivileges, boolean checkRemotePrivileges) {
      ManagedObjectReference localSiRef = ClientUtils.createMoRef(
            "DrServiceInstance",
            "DrServiceInstance",
            ((SrmServer) context.extServer()).guid());
      ManagedObjectReference remoteSiRef = ClientUtils.createMoRef(
            "DrServiceInstance",
            "DrServiceInstance",
            ((SrmPairSetup) context.pairSetup()).pairServerGuid());

      return ArrayManagerUtils.getStoragePrivileges(
            (SrmServersView) context.view(),
            checkLocalPrivileges ? localSiRef : null,
            checkRemotePrivileges ? remoteSiRef : null)
            .thenApply(privileges ->
                  privileges.values().stream().anyMatch(isGranted -> isGranted));
   }

   /**
    * Same any-granted rule as hasModifyPrivilege, but against the manager references from
    * additionalData; a missing reference becomes null through createMoRef and is passed as null
    * even when its flag is true.
    */
   private Promise<Boolean> hasModifyManagerPrivilege(
         SrmServersView view, Map<String,Object> additionalData,
         boolean checkLocalPrivileges, boolean checkRemotePrivileges) {
      ManagedObjectReference localManagerRef =
            createMoRef((Map<String,Object>) additionalData.get(LOCAL_MANAGER_PROPERTY));
      ManagedObjectReference remoteManagerRef =
            createMoRef((Map<String,Object>) additionalData.get(REMOTE_MANAGER_PROPERTY));

      return ArrayManagerUtils.getStoragePrivileges(view,
            checkLocalPrivileges ? localManagerRef : null,
            checkRemotePrivileges ? remoteManagerRef : null)
            .thenApply(privileges ->
                  privileges.values().stream().anyMatch(isGranted -> isGranted));
   }

   private Stream<ActionAvailabilityData> getRemoveArrayManagersAction(
         List<String> actionIds, boolean hasPrivilege, Map<String,Object> additionalData) {
      if (!actionIds.contains("removeArrayManagers")) {
         return Streams.empty();
      }
      // Requires a Boolean under enabled whenever this action is requested, since unboxing a
      // missing entry throws NullPointerException. Removal is offered only for a disabled item:
      // privilege true and enabled true gives false.
      boolean arrayPairEnabled = (boolean) additionalData.get(ENABLED_PROPERTY);
      return Streams.just(
            new ActionAvailabilityData(
                  "removeArrayManagers",
                  hasPrivilege && !arrayPairEnabled));
   }

   private Stream<ActionAvailabilityData> getDiscoverArrayPairsAction(
         List<String> actionIds, boolean isAvailable) {
      if (!actionIds.contains("discoverArrayPairs")) {
         return Streams.empty();
      }
      return Streams.just(
            new ActionAvailabilityData(
                  "discoverArrayPairs", isAvailable));
   }

   private Stream<ActionAvailabilityData> getEditRemoteManagerAction(
         List<String> actionIds, boolean isAvailable) {
      if (!actionIds.contains("editRemoteArrayManager")) {
         return Streams.empty();
      }
      return Streams.just(
            new ActionAvailabilityData(
                  "editRemoteArrayManager", isAvailable));
   }

   /**
    * Returns null when the map is absent, so callers can pass an unselected side straight through;
    * otherwise it copies type, value and serverGuid into a reference.
    */
   private ManagedObjectReference createMoRef(Map<String,Object> moRefProperties) {
      if (moRefProperties == null) {
         return null;
      }
      return ClientUtils.createMoRef(
            (String) moRefProperties.get(MOREF_TYPE_PROPERTY),
            (String) moRefProperties.get(MOREF_VALUE_PROPERTY),
            (String) moRefProperties.get(MOREF_GUID_PROPERTY));
   }

}
