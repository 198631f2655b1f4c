/*
 * Starts the row-based text export as a managed task and answers at once with a reference to that
 * task. Inside the task, ImpexUtil logs in to the remote server using the request's view and pair
 * setup, and the resulting server data goes to a DrGnrExportEngine. The task's result is the
 * ImpexFileData naming the written file.
 */
package com.vmware.srm.client.sites.impex.exporter;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.impex.tool.SrmServersDataWrapper;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.tasks.TaskUtil;
import com.vmware.srm.client.sites.impex.ImpexUtil;
import com.vmware.srm.client.sites.summary.SrmServerDataHandler;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmPairSetup;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

@DrInputType
public class ImpexGnrDataHandler extends SrmServerDataHandler {

   @SuppressWarnings("squid:S2221")
   @Override
   public Promise<MoRefData> handle(DrData input, SrmRequestContext context) {
      // The task reference is returned before login and export complete, and the casts fail with
      // ClassCastException if the context holds other view or pair setup types.
      ManagedObjectReference moRef = TaskUtil.toManagedTask(() -> ImpexUtil.buildAndDoRemoteLogin((SrmServersView) context.view(), (SrmPairSetup) context.pairSetup())
              .thenCompose(srmServersDataWrapper -> new DrGnrExportEngine().export(srmServersDataWrapper)));
      return Promises.resolve(new MoRefData(moRef));
   }
}
