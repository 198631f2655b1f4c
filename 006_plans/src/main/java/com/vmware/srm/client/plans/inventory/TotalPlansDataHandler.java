/*
 * Reports the number of recovery plans. The request's SRM service content gives the recovery
 * manager reference. A property-collector query then reads that manager's "plans.length", and the
 * count is returned as text in a TotalCountData. The input is not read.
 */
package com.vmware.srm.client.plans.inventory;

import com.vmware.dr.client.shared.data.TotalCountData;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.ServiceInstanceContent;

/**
 * Handler for getting total plans data
 */
@DrInputType
public class TotalPlansDataHandler implements SrmRequestHandler {

   @Override
   public Promise<TotalCountData> handle(DrData input, SrmRequestContext context) {
      // The context's extension server must be an SrmServer whose service is an SrmService, or the
      // casts fail. The count is turned to a string with toString.
      return ((SrmService) ((SrmServer) context.extServer()).service()).getContent()
            .thenApply(ServiceInstanceContent::getRecoveryManager)
            .thenCompose(rmMoRef -> PCUtil.retrieveProperty(context.view(), rmMoRef,
                  "plans.length"))
            .thenApply(count -> new TotalCountData(count.toString()));
   }
}
