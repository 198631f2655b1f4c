/*
 * Turns recovery on or off for one VM in a storage-profile protection group. It looks up the group
 * on the recovery site, then either removes the VM's skip id from the group's skip list or adds
 * it. The returned result carries no data, so callers learn only whether the chain completed.
 */
package com.vmware.srm.client.groups.sppgvms.actions;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.groups.sppgvms.actions.data.SppgVmRecoveryActionData;
import com.vmware.srm.client.groups.util.StorageProfileUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.replication.StorageProfileProtectionGroup;

/**
 * Sets vm protection info's enabled for recovery field value.
 */
@DrInputType(SppgVmRecoveryActionData.class)
public class SppgVmRecoveryAvailabilityDataHandler implements SrmRequestHandler {
   @Override
   public Promise<? extends DrData> handle(DrData input, SrmRequestContext context) {
      SppgVmRecoveryActionData actionData = (SppgVmRecoveryActionData) input;
      // The context's view is cast to SrmServersView, so this handler expects to run against that
      // view type.
      Promise<StorageProfileProtectionGroup> sppgPromise = StorageProfileUtils.getRecoverySiteSppg(
         (SrmServersView) context.view(), actionData.getGroupMoRef());
      return sppgPromise.thenCompose(sppg -> {
         // Enabling recovery takes the VM off the skip list and disabling puts it on. Each branch
         // hands a fresh FuturePromise to the group call and returns it, so thenCompose waits on
         // that call.
         if (actionData.getEnableRecovery()) {
            FuturePromise<Boolean> future = new FuturePromise<Boolean>();
            sppg.removeVmToSkip(actionData.getSkipId(), future);
            return future;
         } else {
            FuturePromise<Void> future = new FuturePromise<Void>();
            sppg.addVmToSkip(actionData.getSkipId(), future);
            return future;
         }
      }).thenApply(result -> DrData.EMPTY);
   }
}
