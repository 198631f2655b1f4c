/*
 * Starts an import of a previously stored file. First it builds the server data and performs a
 * remote login through ImpexUtil, using the request's view, pair setup and direction flag. When
 * the login completes, it launches a managed task that runs DrXmlImporter on the named file. The
 * caller gets a reference to that task rather than the import result, so progress has to be
 * followed through the task.
 */
package com.vmware.srm.client.sites.impex.importer;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.impex.tool.SrmServersDataWrapper;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.tasks.TasksFacade;
import com.vmware.srm.client.sites.impex.ImpexUtil;
import com.vmware.srm.client.sites.impex.importer.data.ImportData;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmPairSetup;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

@DrInputType(ImportData.class)
public class ImpexImportDataHandler implements SrmRequestHandler {

    @Override
    public Promise<MoRefData> handle(DrData input, SrmRequestContext context) {
        ImportData data = (ImportData) input;
        // If the login promise fails, thenApply is skipped, so no task is created and the failure
        // reaches the caller.
        return ImpexUtil.buildAndDoRemoteLogin(
                (SrmServersView) context.view(),
                (SrmPairSetup) context.pairSetup(),
                data.getChangeDirection())
                .thenApply(
                        srmServersDataWrapper -> startImport(
                                srmServersDataWrapper, data.getFileName()));
    }

    /**
     * Runs only after login has succeeded; createManagedTask supplies the task handle to the
     * lambda, and the returned task reference is wrapped as MoRefData for the client.
     */
    private MoRefData startImport(SrmServersDataWrapper srmServersDataWrapper, String fileName) {
        // Start a managed task and give the task handle to DrXmlImporter.
        ManagedObjectReference task =
                TasksFacade.createManagedTask(
                        handle -> new DrXmlImporter()
                                .startImport(srmServersDataWrapper, fileName, handle));
        return new MoRefData(task);
    }
}
