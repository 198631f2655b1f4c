/*
 * Returns a protection group's replication type. Storage-profile groups are recognised by their
 * reference type and answered immediately as Sp. Other groups have their "provider" property read
 * and mapped by ReplicationUtil.
 */
package com.vmware.srm.client.groups.inventory;

import com.vmware.dr.client.shared.data.groups.ReplicationType;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.groups.util.ReplicationUtil;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

@DrInputType(MoRefData.class)
public class GroupReplicationTypeDataHandler implements SrmRequestHandler {

   @Override
   public Promise<? extends DrData> handle(DrData input, SrmRequestContext context) {
      MoRefData groupRef = (MoRefData) input;

      // An exact type-string match, answered without a server round trip.
      if (groupRef.getType().equals("DrReplicationStorageProfileProtectionGroup")) {
         return Promises.resolve(ReplicationType.Sp);
      }

      // The provider reference is mapped to a ReplicationType by ReplicationUtil.
      return PCUtil.<ManagedObjectReference>retrieveProperty(context.view(), groupRef, "provider")
            .thenApply(ReplicationUtil::getReplicationType);
   }

}
