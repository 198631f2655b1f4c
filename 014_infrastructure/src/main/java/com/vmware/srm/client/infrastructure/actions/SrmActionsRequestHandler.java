/*
 * Adapts the SrmRequestHandler entry point to action requests bound to an SRM server: handle casts
 * the input to ActionsRequestData and hands it with the SrmRequestContext to handleImpl, returning
 * that promise as is. An input of another type fails at the cast with a ClassCastException before
 * the subclass runs.
 */
package com.vmware.srm.client.infrastructure.actions;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.actions.data.ActionAvailabilityData;
import com.vmware.srm.client.infrastructure.actions.data.ActionsRequestData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;

/** Base of the action providers bound to an SRM server. */
@DrInputType(ActionsRequestData.class)
public abstract class SrmActionsRequestHandler implements SrmRequestHandler {

   @Override
   public Promise<DrDataList<ActionAvailabilityData>> handle(DrData input,
         SrmRequestContext context) {
      return handleImpl((ActionsRequestData) input, context);
   }

   /**
    * Implementations get the SrmRequestContext, so they can read the request's server and pair
    * topology the way the site-names handlers do.
    */
   protected abstract Promise<DrDataList<ActionAvailabilityData>> handleImpl(
         ActionsRequestData requestData, SrmRequestContext context);
}
