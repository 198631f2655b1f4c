/*
 * Base of the per-type group-creation handlers. handle casts the incoming data to the spec type
 * and logs the request, then asks the subclass for a task through createGroupTask and runs it. It
 * resolves with an OperationResult whose task field refers to what the task yielded. The same
 * OperationResult instance is handed to the task and returned, so anything the task writes into it
 * reaches the caller.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup.create;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.groups.wizard.addEditGroup.data.specs.BaseGroupCreateSpec;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.commonData.OperationResult;
import com.vmware.srm.client.infrastructure.requestHandlers.context.DrRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.context.FreeRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.tasks.ComposableTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CreateGroupDataHandler<T extends BaseGroupCreateSpec> {

   private static final Logger LOGGER = LoggerFactory.getLogger(CreateGroupDataHandler.class);

   /**
    * Handles the group creation operation for specific group type.
    *
    * @param input
    *        Group data for creation. Expects type - {@link BaseGroupCreateSpec}
    * @param context
    *        the operation context.
    * @return OperationResult with the created task.
    */
   public Promise<OperationResult> handle(DrData input, FreeRequestContext context) {
      // Unchecked cast: erasure checks only BaseGroupCreateSpec here, so a spec of another
      // concrete type fails with ClassCastException once the subclass's createGroupTask is
      // entered.
      T createSpec = (T) input;
      OperationResult result = new OperationResult();
      LOGGER.info("Create new protection group with name '{}', type - {}, protected site - {}",
                  createSpec.getName(), createSpec.getReplicationType(),
                  createSpec.getSiteLocal() ? "local" : "remote");
      return createGroupTask(createSpec, result, (DrRequestContext<?>) context)
                   .run()
                   .thenApply(
                              taskResult -> {
                                 // Runs only after the task's promise completes, and wraps the
                                 // value the task yielded in MoRefData.
                                 result.setTask(new MoRefData(taskResult));
                                 return result;
                              });
   }

   protected abstract ComposableTask createGroupTask(T createSpec,
                                                     OperationResult result,
                                                     DrRequestContext<?> context);
}
