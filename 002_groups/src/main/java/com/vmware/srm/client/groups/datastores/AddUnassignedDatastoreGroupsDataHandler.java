/*
 * Answers a request for the unassigned datastore groups of a protection group. It finds the array
 * reference in the group's protection details and re-dispatches to the
 * getGroupUnassignedDatastoreGroups handler. The group's own and peer provider details are fetched
 * together, and the local side is checked before the peer.
 */
package com.vmware.srm.client.groups.datastores;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.dr.storageProvider.GroupProtectionDetails;
import com.vmware.vim.constants.dr.replication.VM_PROTECTION_GROUP;

@DrInputType(MoRefData.class)
public class AddUnassignedDatastoreGroupsDataHandler implements SrmRequestHandler {

   @Override
   @SuppressWarnings("unchecked")
   public Promise<? extends DrData> handle(DrData input, SrmRequestContext context) {
      MoRefData groupRef = (MoRefData) input;

      // Both sides are read in one call, so falling back to the peer needs no second retrieval.
      String[] properties = { "providerDetails",
                              VM_PROTECTION_GROUP.PEER_.PROVIDER_DETAILS
      };
      return PCUtil.retrieveProperties(context.view(), groupRef, properties)
            .thenCompose(pcResult -> {
               ProtectionGroup.ReplicationProviderGroupDetails providerDetails =
                     (ProtectionGroup.ReplicationProviderGroupDetails) pcResult
                     .tryGetProperty(groupRef,
                           "providerDetails");

               // Only GroupProtectionDetails carries the array reference the dispatched handler
               // needs. A null value or another details type fails this check and falls through to
               // the peer.
               if (providerDetails instanceof GroupProtectionDetails) {
                  MoRefData arrayPairRef = new MoRefData(
                        ((GroupProtectionDetails) providerDetails).array);
                  return context.dispatch(
                        "getGroupUnassignedDatastoreGroups",
                        arrayPairRef);
               }

               ProtectionGroup.ReplicationProviderGroupDetails peerProviderDetails =
                     (ProtectionGroup.ReplicationProviderGroupDetails) pcResult
                     .tryGetProperty(groupRef,
                           VM_PROTECTION_GROUP.PEER_.PROVIDER_DETAILS);

               if (peerProviderDetails instanceof GroupProtectionDetails) {
                  MoRefData arrayPairRef = new MoRefData(
                        ((GroupProtectionDetails) peerProviderDetails).array);
                  return context.dispatch(
                        "getGroupUnassignedDatastoreGroups",
                        arrayPairRef);
               }

               // When neither side has GroupProtectionDetails, the promise is rejected with
               // UnsupportedOperationException instead of resolving to an empty result.
               return Promises.reject(new UnsupportedOperationException());
            });
   }

}
