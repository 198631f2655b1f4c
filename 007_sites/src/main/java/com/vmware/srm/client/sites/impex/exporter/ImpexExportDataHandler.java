/*
 * Starts an XML export as a managed task and answers at once with a reference to that task. Inside
 * the task, ImpexUtil logs in to the remote server using the request's view and pair setup, and
 * the resulting server data goes to a DrXmlExportEngine with unformatted output. The task's result
 * is the ImpexFileData naming the written file.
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
public class ImpexExportDataHandler extends SrmServerDataHandler {

   @SuppressWarnings("squid:S2221")
   @Override
   public Promise<MoRefData> handle(final DrData input, final SrmRequestContext context) {
      // The reference is returned before login and export finish, so callers learn the outcome
      // from the task, not from this promise; the casts require the context's view and pair setup
      // to be the SRM server types, or a ClassCastException is thrown.
      final ManagedObjectReference moRef = TaskUtil.toManagedTask(
         () -> ImpexUtil.buildAndDoRemoteLogin((SrmServersView) context.view(),
                 (SrmPairSetup) context.pairSetup()).thenCompose(
                         srmServersDataWrapper -> new DrXmlExportEngine(false).export(srmServersDataWrapper)));
      return Promises.resolve(new MoRefData(moRef));
   }

}
