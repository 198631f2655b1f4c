/*
 * Counts the protection groups held by the replication manager of the SRM server behind the
 * request context, and returns that count as text. The promise chain reads the service instance
 * content, takes the replication manager reference from it, and then asks the property collector
 * for the length of that manager's protectionGroup property.
 */
package com.vmware.srm.client.groups.inventory;

import com.vmware.dr.client.shared.data.TotalCountData;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.vim.binding.dr.ServiceInstanceContent;

@DrInputType
public class TotalGroupsDataHandler implements SrmRequestHandler {

   @Override
   public Promise<TotalCountData> handle(DrData input, SrmRequestContext context) {
      // The cast requires the context's extension server to be an SrmServer, or a
      // ClassCastException is thrown. Each stage starts only after the previous promise completes,
      // because the count query needs the manager reference that the content call returns.
      return ((SrmServer) context.extServer())

                  .service()

                        .getContent()

                        .thenApply(ServiceInstanceContent::getReplicationManager)

                        .thenCompose(rmMoRef -> PCUtil.retrieveProperty(context.view(),
                              rmMoRef,
                              "protectionGroup.length"))

                        .thenApply(count -> new TotalCountData(count.toString()));
   }
}
