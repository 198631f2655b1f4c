/*
 * Adapts the generic FreeRequestHandler entry point to typed action requests: handle casts the
 * input to ActionsRequestData, as the DrInputType annotation declares, and delegates to the
 * subclass's handleImpl, whose promise is returned unchanged. It is the counterpart of
 * SrmActionsRequestHandler for requests that carry a FreeRequestContext instead of one bound to an
 * SRM server.
 */
package com.vmware.srm.client.infrastructure.actions;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.actions.data.ActionAvailabilityData;
import com.vmware.srm.client.infrastructure.actions.data.ActionsRequestData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.FreeRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.FreeRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;

/** Base of the action providers not bound to an SRM server. */
@DrInputType(ActionsRequestData.class)
public abstract class FreeActionsRequestHandler implements FreeRequestHandler {

   @Override
   public Promise<DrDataList<ActionAvailabilityData>> handle(DrData input,
         FreeRequestContext context) {
      return handleImpl((ActionsRequestData) input, context);
   }

   /**
    * Subclasses build the availability list; a slow check can use ActionsUtil.useTask, which puts
    * a not-yet-available entry naming a managed task into the list.
    */
   protected abstract Promise<DrDataList<ActionAvailabilityData>> handleImpl(
         ActionsRequestData requestData, FreeRequestContext context);
}
