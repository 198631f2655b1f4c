/*
 * Exports one site's placeholder datastores. It picks the SRM service and service content of the
 * local or remote pair and creates a stub for the placeholderDatastoreManager referenced by that
 * content. It then calls getPlaceholderDatastore asynchronously and converts the returned infos
 * into an IePlaceholderDatastores flagged with the site. If the call fails, a warning is logged
 * with the server guid from the manager's reference.
 */
package com.vmware.srm.client.impex.exporters.placeholderDatastores;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.impex.configurables.placeholderDatastores.IePlaceholderDatastores;
import com.vmware.srm.client.impex.configurables.placeholderDatastores.PlaceholderDatastoresConverter;
import com.vmware.srm.client.impex.exporters.SingleSiteExporter;
import com.vmware.srm.client.impex.tool.ImpexExportSrmContext;
import com.vmware.srm.client.impex.tool.SrmServersDataWrapper;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.PlaceholderDatastoreManager;
import com.vmware.vim.binding.dr.ServiceInstanceContent;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exporter of the DR placeholder datastores from the DR package.
 * The retrieval is done by invoking the getPlaceholderDatastore()
 * of the placeholderDatastoreManager instance.
 */

public class PlaceholderDatastoresExporter extends SingleSiteExporter<IePlaceholderDatastores> {

    private static final Logger LOGGER = LoggerFactory.getLogger(PlaceholderDatastoresExporter.class);

    @Override
    protected Promise<List<IePlaceholderDatastores>> getSingleSiteConfigurables(boolean local) {
        SrmServersDataWrapper serversData = ImpexExportSrmContext.getServersDataWrapper();
        // The service and content must come from the same site, so both use the same local flag.
        SrmService srmService =
                local ? serversData.getLocalPair().server().service() :
                        serversData.getRemotePair().server().service();
        ServiceInstanceContent content =
                local ? serversData.getLocalContent() : serversData.getRemoteContent();


        // The result object is created up front and filled in by the converter once the infos
        // arrive.
        IePlaceholderDatastores placeholderDatastores = new IePlaceholderDatastores();
        placeholderDatastores.setLocal(local);

        // The stub is built from the manager reference in the chosen site's service content, so
        // calls go to that site's manager.
        PlaceholderDatastoreManager pdManager =
                srmService.createStub(content.placeholderDatastoreManager);

        // The FuturePromise acts as the callback for the asynchronous vmodl call and as the
        // promise chained afterwards.
        FuturePromise<PlaceholderDatastoreManager.PlaceholderDatastoreInfo[]> infosFp = new FuturePromise<>();
        pdManager.getPlaceholderDatastore(infosFp);
        // The warning includes the manager reference's server guid to identify the site whose
        // retrieval failed; conversion is chained after the error handler.
        return infosFp.onError(error ->
                LOGGER.warn("Could not get placeholder datastores for guid: {}.",
                        pdManager._getRef().getServerGuid(), error))
        .thenApply(infos -> Collections.singletonList(
                PlaceholderDatastoresConverter.fromVmodl(placeholderDatastores, infos)));
    }
}
