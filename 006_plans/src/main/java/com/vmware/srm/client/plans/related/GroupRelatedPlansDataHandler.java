/*
 * Returns related-plan rows for one protection group. The input must be a replication VM or
 * storage-profile protection group reference. A group provider resolves it to the plans that
 * contain the group, and the generic provider adds status and site details.
 */
package com.vmware.srm.client.plans.related;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

@DrInputType(MoRefData.class)
public class GroupRelatedPlansDataHandler implements SrmRequestHandler {

   @Override
   public Promise<? extends DrData> handle(DrData input, SrmRequestContext context) {
      MoRefData groupMoRef = (MoRefData) input;
      // Any other type throws IllegalArgumentException before any promise is created.
      if (!"DrReplicationVmProtectionGroup".equals(groupMoRef.getType()) &&
            !"DrReplicationStorageProfileProtectionGroup".equals(groupMoRef.getType())) {
         throw new IllegalArgumentException("Unexpected MoRef type: " + groupMoRef.getType());
      }
      GroupRelatedPlansProvider groupProvider = new GroupRelatedPlansProvider(context);
      GenericRelatedPlansProvider<ManagedObjectReference> provider = new
            GenericRelatedPlansProvider<>((SrmServersView) context.view(), groupProvider);
      // MoRefData is accepted here as a ManagedObjectReference, the type this provider chain is
      // built on.
      return provider.getRelatedObjects(groupMoRef);
   }

}
