/*
 * Starts generating a system log bundle on the SRM server named by the input's server GUID. The
 * server's service content supplies the diagnostic manager reference, and a stub for that manager
 * is asked to generate the bundle. The reference it reports is wrapped in MoRefData as the reply.
 */
package com.vmware.srm.client.sites.logs;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.DiagnosticManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

@DrInputType(MoRefData.class)
public class GenerateLogsDataHandler implements SrmRequestHandler {

   @Override
   public Promise<DrData> handle(DrData input, SrmRequestContext context) {
      MoRefData siteMoRefData = (MoRefData) input;

      Promise<SrmServer> srmPromise =
            ((SrmServersView) context.view())
               .getServerBy(siteMoRefData.getServerGuid());

      return srmPromise
         .thenCompose(srm -> {
            SrmService service = (SrmService) srm.service();

            return service
               .getContent()
               .thenCompose(content -> {
                  ManagedObjectReference dmManagerMoRef = content.getDiagnosticManager();
                  DiagnosticManager dm = (DiagnosticManager) service.createStub(dmManagerMoRef);
                  // generateSystemLogBundle reports its result through this callback promise, and
                  // thenApply passes the returned ManagedObjectReference to the MoRefData
                  // constructor, so the reply resolves only once the server has answered.
                  FuturePromise<ManagedObjectReference> generateBundlePromise = new FuturePromise<>();
                  dm.generateSystemLogBundle(generateBundlePromise);

                  return generateBundlePromise.thenApply(MoRefData::new);
               });
         });
   }
}
