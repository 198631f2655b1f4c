/*
 * Handler that fetches an XSLT string from the SRM recovery history manager. The input reference
 * only selects which SRM service to use; the history manager's own reference comes from the
 * service instance content. The service promise is used twice: once to read the content, and once,
 * combined with the manager reference, to build the stub. The string reply is wrapped as
 * StringDrData.
 */
package com.vmware.srm.client.plans.steps;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.commonData.StringDrData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.vmomi.Service;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.ServiceInstanceContent;
import com.vmware.vim.binding.dr.recovery.RecoveryHistoryManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

@DrInputType(MoRefData.class)
public class HistoryManagerXsltDataHandler implements SrmRequestHandler {

   @Override
   public Promise<? extends DrData> handle(DrData input, SrmRequestContext context) {
      MoRefData ref = (MoRefData)input;

      Promise<SrmService> servicePromise =
            TopologyUtil.getSrmService((SrmServersView)context.view(), ref, false);

      // Reads the service content and keeps only the recovery history manager reference from it.
      Promise<ManagedObjectReference> recoveryManagerRefPromise = servicePromise
            .thenCompose(Service::getContent)
            .thenApply(ServiceInstanceContent::getRecoveryHistoryManager);

      // thenCombineCompose waits for both the service and the manager reference, then creates the
      // stub on that same service and calls GetResultXslt.
      return servicePromise.thenCombineCompose(recoveryManagerRefPromise, (service, recManager) -> {
         RecoveryHistoryManager historyManager = service.createStub(recManager);
         FuturePromise<String> fp = new FuturePromise<>();
         historyManager.GetResultXslt(fp);
         return fp;
      }).thenApply(StringDrData::new);
   }
}
