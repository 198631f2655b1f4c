/*
 * Turns recovery of one consistency group in a recovery-site storage profile protection group on
 * or off. It loads that group and then either removes the skip id from its skip list or adds it.
 * It answers with empty data once the remote call completes.
 */
package com.vmware.srm.client.groups.cgs.actions;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.groups.cgs.actions.data.SppgCgRecoveryActionData;
import com.vmware.srm.client.groups.util.StorageProfileUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.replication.StorageProfileProtectionGroup;

@DrInputType(SppgCgRecoveryActionData.class)
public class SppgCgRecoveryAvailabilityDataHandler implements SrmRequestHandler {

   @Override
   public Promise<? extends DrData> handle(DrData input, SrmRequestContext context) {
      // The cast relies on the @DrInputType payload type.
      final SppgCgRecoveryActionData actionData = (SppgCgRecoveryActionData) input;
      final Promise<StorageProfileProtectionGroup> sppgPromise =
            StorageProfileUtils.getRecoverySiteSppg(
                  (SrmServersView) context.view(), actionData.getGroupMoRef()
            );

      return sppgPromise
            .thenCompose(
                  sppg -> {
                     // Enabling recovery removes the id from the skip list; disabling adds it.
                     // Either way, the promise completes only when the server call reports back.
                     if (actionData.getEnableRecovery()) {
                        final FuturePromise<Boolean> future = new FuturePromise<>();
                        // The Boolean this future carries is discarded by the thenApply below,
                        // which always maps to DrData.EMPTY.
                        sppg.removeCgToSkip(actionData.getSkipId(), future);
                        return future;
                     } else {
                        final FuturePromise<Void> future = new FuturePromise<>();
                        sppg.addCgToSkip(actionData.getSkipId(), future);
                        return future;
                     }
                  })
            .thenApply(result -> DrData.EMPTY);
   }
}
