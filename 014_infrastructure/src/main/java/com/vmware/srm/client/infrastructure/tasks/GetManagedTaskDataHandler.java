/*
 * Looks a managed task up through ManagedTasks.getInfo and resolves with its state, result or
 * error, or rejects when the lookup gives null. That happens for a null input, a reference not of
 * the managed-task type, an id never registered, and a finished task already dropped from the
 * registry.
 */
package com.vmware.srm.client.infrastructure.tasks;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.FreeRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.FreeRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.tasks.data.ManagedTaskData;
import com.vmware.srm.client.infrastructure.utils.L10N;

/**
 * Answers the state, result or error of a managed task given by its reference.
 */
@DrInputType(MoRefData.class)
public class GetManagedTaskDataHandler implements FreeRequestHandler {

   @Override
   public Promise<ManagedTaskData> handle(DrData input, FreeRequestContext context) {
      // The cast relies on DrInputType naming MoRefData; a null input passes the cast and yields
      // null from getInfo.
      ManagedTaskData data = ManagedTasks.getInfo((MoRefData) input);
      // The localized message is given the input itself, so the rejection names the unknown
      // reference.
      return data != null ? Promises.resolve(data) : Promises.reject(
            new IllegalArgumentException(L10N.localize("error.unknownTask", input)));
   }
}
