/*
 * Deletes a generated log bundle on one SRM server. The server is found by the GUID in the
 * request's site reference, and its service content supplies the diagnostic manager reference. A
 * stub for that manager is then asked to delete the bundle with the request's key. Each step
 * starts only after the previous promise resolves, and the reply is DrData.EMPTY.
 */
package com.vmware.srm.client.sites.logs;

import com.vmware.dr.client.shared.logs.data.DeleteBundleData;
import com.vmware.dr.ui.tools.reactive.Promise;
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

@DrInputType(DeleteBundleData.class)
public class DeleteSrmLogsHandler implements SrmRequestHandler {

   @Override
   public Promise<? extends DrData> handle(DrData input, SrmRequestContext context) {
      DeleteBundleData bundleData = (DeleteBundleData) input;

      Promise<SrmServer> srmPromise =
            ((SrmServersView) context.view())
               .getServerBy(bundleData.getSiteReference().getServerGuid());

      return srmPromise
         .thenCompose(srm -> {
            SrmService service = (SrmService) srm.service();

            return service
               .getContent()
               .thenCompose(content -> {
                  ManagedObjectReference dmManagerMoRef = content.getDiagnosticManager();
                  DiagnosticManager dm = (DiagnosticManager) service.createStub(dmManagerMoRef);
                  // The FuturePromise is passed to deleteSystemLogBundle as its completion
                  // callback, so the returned promise settles only when the server reports that
                  // the delete is done.
                  FuturePromise<Void> deletePromise = new FuturePromise<>();
                  dm.deleteSystemLogBundle(bundleData.getKey(), deletePromise);

                  return deletePromise.thenApply(aVoid -> DrData.EMPTY);
               });
         });
   }
}
