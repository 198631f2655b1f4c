/*
 * Dismisses one user prompt on a recovery plan's running task. The plan's "task" property is read
 * while the SRM server that owns the plan is looked up by its server GUID, and once both are ready
 * a stub for the task answers the prompt. The answer call completes through a FuturePromise, and
 * its outcome is materialized so that a NotFound fault is only logged as a warning and returned as
 * success. Any other error is rethrown, logged by onError and passed on to the caller.
 */
package com.vmware.srm.client.plans.prompts;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.utilities.Exceptions;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.plans.prompts.data.DismissPromptRequestData;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.fault.NotFound;
import com.vmware.vim.binding.dr.recovery.RecoveryTask;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dismisses a user prompt for a recovery plan.
 * The user prompt key (id) should be provided.
 * Other parameters of the user prompt cannot be passed.
 */
@DrInputType(DismissPromptRequestData.class)
public class DismissPromptDataHandler implements SrmRequestHandler {

   private static final Logger LOGGER
         = LoggerFactory.getLogger(DismissPromptDataHandler.class);

   @Override
   public Promise<? extends DrData> handle(DrData input, SrmRequestContext context) {
      SrmServersView view = (SrmServersView) context.view();
      DismissPromptRequestData promptData = (DismissPromptRequestData) input;
      MoRefData recoverySitePlanRef = promptData.getRecoverySitePlanRef();
      // The property fetch and the server lookup start independently; thenCombineCompose waits for
      // both before the prompt is answered.
      Promise<PcResult> pcResultPromise = PCUtil.retrieveProperties(view, recoverySitePlanRef,
            new String[] { "task" });
      Promise<SrmServer> srmServerPromise = view
            .getSrmBy(recoverySitePlanRef.getServerGuid());

      return srmServerPromise.thenCombineCompose(pcResultPromise, (srm, pcResult) -> {
         // The task reference is read from the same plan reference the property request was made
         // for, so it matches the requested "task" property.
         ManagedObjectReference taskRef = (ManagedObjectReference) pcResult
               .getProperty(recoverySitePlanRef, "task");
         RecoveryTask recoveryTask = srm.service().createStub(taskRef);
         FuturePromise<Void> dismissPromise = new FuturePromise<>();
         // The prompt key is answered with false and an empty string, and dismissPromise completes
         // only when the server call reports back.
         recoveryTask.answerUserPrompt(promptData.getPromptKey(), false, "", dismissPromise);
         return dismissPromise;
     }).materialize().thenApply(result -> {
        if (result.isSuccessful()) {
            return DrData.EMPTY;
        } else {
            // A NotFound fault is treated as a completed dismissal: it is logged as a warning and
            // the caller gets DrData.EMPTY.
            if (result.getError() instanceof NotFound) {
                LOGGER.warn("Failed to dismiss prompt: ", result.getError());
                return DrData.EMPTY;
            }
            throw Exceptions.getRuntimeException(result.getError());
        }
     }).onError(err -> LOGGER.error("Failed to dismiss prompt: ", err));
   }
}
