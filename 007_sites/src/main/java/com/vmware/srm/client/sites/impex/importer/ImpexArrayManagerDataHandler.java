/*
 * Handles an ImportArrayManagerData request by creating an array manager on the local or remote
 * site. Raw XML connection specs are parsed into IeConnectionSpec objects, then converted with the
 * supplied user name, password and name into vmodl AdapterConnectionSpec values. The chosen site's
 * service content is fetched, and the named storage adapter is resolved to its reference through
 * that content's storage manager. Finally createArrayManager is called on a storage manager stub.
 * The task reference it returns is turned into an OperationResult by ImpexUtil.
 */
package com.vmware.srm.client.sites.impex.importer;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.impex.configurables.arrayManagers.ArrayManagerConverter;
import com.vmware.srm.client.impex.configurables.arrayManagers.IeConnectionSpec;
import com.vmware.srm.client.impex.tool.JaxbContextLoader;
import com.vmware.srm.client.impex.utils.StorageAdapterUtil;
import com.vmware.srm.client.infrastructure.commonData.OperationResult;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.sites.impex.ImpexUtil;
import com.vmware.srm.client.sites.impex.importer.data.ImportArrayManagerData;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.ServiceInstanceContent;
import com.vmware.vim.binding.dr.storage.AdapterConnectionSpec;
import com.vmware.vim.binding.dr.storage.StorageManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLStreamException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DrInputType(ImportArrayManagerData.class)
public class ImpexArrayManagerDataHandler implements SrmRequestHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ImpexArrayManagerDataHandler.class);

    @Override
    public Promise<OperationResult> handle(DrData input, SrmRequestContext context) {
        ImportArrayManagerData data = (ImportArrayManagerData) input;

        // Parsing and conversion run synchronously, so a malformed spec throws out of handle
        // before any remote call starts.
        List<IeConnectionSpec> ieConnectionSpecs = getConnectionSpecs(data.getRawConnectionSpecs());
        AdapterConnectionSpec[] connectionSpecs = ArrayManagerConverter.connectionSpecToVmodl(
                ieConnectionSpecs.toArray(new IeConnectionSpec[ieConnectionSpecs.size()]),
                data.getUserName(), data.getPassword(), data.getName());

        // The flag passed is the negation of isLocal, so TopologyUtil gets true for a remote
        // import and false for a local one.
        return TopologyUtil.getSrmService(context, !data.isLocal())
                .thenCompose(srmService ->
                        srmService.getContent()
                                .thenCompose(content ->
                                        createArrayManager(content, (SrmServersView) context.view(), data, srmService, connectionSpecs)));
    }

    private List<IeConnectionSpec> getConnectionSpecs(List<String> rawConnectionSpecs) {
        // Each raw string is encoded as UTF-8 and unmarshalled on its own, and list order is kept
        // in the output. An empty input list gives an empty spec array.
        return rawConnectionSpecs.stream().map(raw -> {
            try (InputStream is = new ByteArrayInputStream(raw.getBytes(StandardCharsets.UTF_8))) {
                return (IeConnectionSpec) JaxbContextLoader.unmarshal(is, IeConnectionSpec.class);
            } catch (JAXBException | XMLStreamException | IOException e) {
                // Any JAXB, stream or IO failure is wrapped in an unchecked exception whose
                // message includes the raw spec text, so it can be thrown from inside the lambda.
                throw new RuntimeException(String.format("Could not unmarshal connection spec: '%s'.", raw), e);
            }
        }).collect(Collectors.toList());
    }

    private Promise<ManagedObjectReference> getStorageAdapterRef(SrmServersView view, ServiceInstanceContent content, String adapterName) {
        // Looks up adapterName in the name-to-reference map built from the storage manager. The
        // lookup is an exact map key match, and a missing name fails the promise instead of
        // returning null.
        return StorageAdapterUtil.getSANameToMoRef(view, content.storageManager)
                .thenApply(adapterMap -> {
                    ManagedObjectReference adapter = adapterMap.get(adapterName);
                    if (adapter == null) {
                        throw new RuntimeException("No adapter ref for: " + adapterName);
                    }
                    return adapter;
                });
    }

    private Promise<OperationResult> createArrayManager(ServiceInstanceContent content, SrmServersView view, ImportArrayManagerData data, SrmService srmService, AdapterConnectionSpec[] connectionSpecs) {
        return getStorageAdapterRef(view, content, data.getStorageAdapterName())
                .thenCompose(storageAdapterMoRef -> {
                    // The stub is created against the same service that fetched the content, so
                    // the array manager is created on the site selected in handle.
                    StorageManager storageManager = (StorageManager) srmService.createStub(content.storageManager);
                    // The FuturePromise serves as the callback for the asynchronous call and
                    // resolves with the task reference once the server replies.
                    FuturePromise<ManagedObjectReference> taskMoRefPromise = new FuturePromise<>();
                    storageManager.createArrayManager(data.getName(), storageAdapterMoRef, connectionSpecs, taskMoRefPromise);
                    return taskMoRefPromise;
                })
                .thenCompose(taskMoRef -> ImpexUtil.createOperationResult(taskMoRef, srmService));
    }

}
