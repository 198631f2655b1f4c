/*
 * Looks up the status of one protection group and wraps it in GroupStatusData, the same wrapper
 * GroupInventoryBaseProvider attaches to group items in the tree.
 */
package com.vmware.srm.client.groups.inventory;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.groups.inventory.data.GroupStatusData;
import com.vmware.srm.client.groups.providers.GroupStatusProvider;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;

/**
 * Data handler which calls status provider and sends result to UI
 */
@DrInputType(MoRefData.class)
public class GroupStatusDataHandler implements SrmRequestHandler {

   @Override
   public Promise<? extends DrData> handle(DrData input, SrmRequestContext context) {
      MoRefData groupRef = (MoRefData) input;
      // The status provider needs an SrmServersView; a context holding any other view type fails
      // this cast with ClassCastException.
      SrmServersView view = (SrmServersView) context.view();
      return GroupStatusProvider.getStatus(groupRef, view)
            .thenApply(GroupStatusData::new);
   }
}
