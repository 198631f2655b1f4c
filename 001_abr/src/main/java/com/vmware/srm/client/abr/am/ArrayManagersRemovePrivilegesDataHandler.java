/*
 * Decides whether the user may remove an array manager pair and, when removal can go ahead,
 * attaches the array pairs it affects. Service instance references are built for the local server
 * and the paired server from their guids, and connectivity is read first. Storage privileges are
 * then fetched for the local side, and for the remote side only when there is an authenticated
 * remote connection and a remote array manager. getRemovePrivilegesDataPromise turns the
 * connection state and the privileges into the result, and dispatches "getArrayManagerPairs" only
 * when every present side is privileged.
 */
package com.vmware.srm.client.abr.am;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.abr.am.data.ArrayManagerPair;
import com.vmware.srm.client.abr.am.data.ArrayManagersRemovePrivilegesData;
import com.vmware.srm.client.abr.am.data.ArrayPairData;
import com.vmware.srm.client.abr.am.utils.ArrayManagerUtils;
import com.vmware.srm.client.abr.utils.AbrL10N;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.connectivity.data.SrmConnectedData;
import com.vmware.srm.client.infrastructure.connectivity.utils.ConnectivityUtil;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmPairSetup;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.impl.vmomi.ClientUtils;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Map;

@DrInputType(ArrayManagerPair.class)
public class ArrayManagersRemovePrivilegesDataHandler implements SrmRequestHandler {
   @Override
   public Promise<ArrayManagersRemovePrivilegesData> handle(DrData input,
         SrmRequestContext context) {
      ArrayManagerPair arrayPairData = (ArrayManagerPair) input;
      SrmServersView view = (SrmServersView) context.view();
      // Both references use type and value "DrServiceInstance" and differ only in server guid:
      // this server's for local, the pair setup's guid for remote.
      ManagedObjectReference localSiRef = ClientUtils.createMoRef("DrServiceInstance",
            "DrServiceInstance", ((SrmServer) context.extServer()).guid());
      ManagedObjectReference remoteSiRef = ClientUtils.createMoRef("DrServiceInstance",
            "DrServiceInstance", ((SrmPairSetup) context.pairSetup()).pairServerGuid());

      Promise<SrmConnectedData> connectedDataPromise =
            ConnectivityUtil.getSrmConnectedData(localSiRef, view);
      return connectedDataPromise.thenCompose(connectedData -> {
         // The remote site counts as reachable only when the session is authenticated and the
         // remote site is connected; anything less is treated as offline.
         boolean hasRemoteConnection =
               connectedData.isAuthenticated() && connectedData.isRemoteSiteConnected();
         boolean checkRemotePrivileges =
               hasRemoteConnection && arrayPairData.getRemoteArrayManagerRef() != null;

         // The remote reference is passed only when checkRemotePrivileges holds, otherwise null.
         return ArrayManagerUtils
               .getStoragePrivileges(view, localSiRef, checkRemotePrivileges ? remoteSiRef : null)
               .thenCompose(privileges -> {
                  return getRemovePrivilegesDataPromise(context, arrayPairData, localSiRef,
                        remoteSiRef, hasRemoteConnection, privileges);
               });
      });
   }

   private Promise<ArrayManagersRemovePrivilegesData> getRemovePrivilegesDataPromise(
         SrmRequestContext context, ArrayManagerPair arrayPairData,
         ManagedObjectReference localSiRef, ManagedObjectReference remoteSiRef,
         boolean hasRemoteConnection, Map<ManagedObjectReference, Boolean> privileges) {
      ArrayManagersRemovePrivilegesData result = new ArrayManagersRemovePrivilegesData();
      // Offline, only a local-only removal is possible: it resolves with the local privilege set
      // and no array pairs, or rejects with the localized "removeAction.notAvailable" message when
      // there is no local array manager or no local privilege.
      if (!hasRemoteConnection) {
         if (arrayPairData.getLocalArrayManagerRef() != null
               && privileges.get(localSiRef).booleanValue()) {
            result.setHasLocalPrivilege(true);
            result.setHasRemoteConnection(false);
            return Promises.resolve(result);
         } else {
            return Promises.reject(
                  new RuntimeException(AbrL10N.localize("removeAction.notAvailable")));
         }
      }

      result.setHasRemoteConnection(true);
      // Boolean.TRUE.equals makes a missing privilege entry count as false.
      result.setHasLocalPrivilege(arrayPairData.getLocalArrayManagerRef() != null
            && Boolean.TRUE.equals(privileges.get(localSiRef)));
      result.setHasRemotePrivilege(arrayPairData.getRemoteArrayManagerRef() != null
            && Boolean.TRUE.equals(privileges.get(remoteSiRef)));

      // If any side that has an array manager lacks privilege, the result goes back with only the
      // flags. Example: local present and privileged, remote present but not privileged gives
      // hasLocal true, hasRemote false, and no pairs.
      if ((!result.getHasLocalPrivilege() && arrayPairData.getLocalArrayManagerRef() != null)
            || (!result.getHasRemotePrivilege()
                  && arrayPairData.getRemoteArrayManagerRef() != null)) {
         return Promises.resolve(result);
      }

      final MoRefData managerMoRef;
      // Reaching here means every present side is privileged; the local manager is preferred and
      // the remote one is used when only the remote side is present.
      if (result.getHasLocalPrivilege()) {
         managerMoRef = arrayPairData.getLocalArrayManagerRef();
      } else {
         managerMoRef = arrayPairData.getRemoteArrayManagerRef();
      }

      // Dispatched by handler name with the chosen manager reference; the returned list is stored
      // on the same result object before it resolves.
      Promise<DrDataList<ArrayPairData>> arrayPairsPromise =
            context.dispatch("getArrayManagerPairs", managerMoRef);

      return arrayPairsPromise.thenApply(arrayPairs -> {
         result.setArrayPairs(arrayPairs);
         return result;
      });
   }
}
