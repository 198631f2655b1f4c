/*
 * Handles an ImportArrayPairsData request by adding each listed array pair to one array manager.
 * Every input pair becomes an IeArrayPair. The service and the remote site reference are resolved
 * together, and then an addArrayPair call is issued for each pair. Each call's task reference is
 * converted into an OperationResult and labelled with the pair's keys. All results are returned as
 * one DrDataList.
 */
package com.vmware.srm.client.sites.impex.importer;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.srm.client.impex.configurables.arrayManagers.IeArrayPair;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.sites.impex.ImpexUtil;
import com.vmware.srm.client.sites.impex.importer.data.ImportArrayPairResultData;
import com.vmware.srm.client.sites.impex.importer.data.ImportArrayPairsData;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmPairSetup;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.storage.ArrayManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;
import java.util.stream.Collectors;

@DrInputType(ImportArrayPairsData.class)
public class ImpexArrayPairsDataHandler implements SrmRequestHandler {

    @Override
    public Promise<DrDataList<ImportArrayPairResultData>> handle(DrData input, SrmRequestContext context) {
        ImportArrayPairsData data = (ImportArrayPairsData) input;

        // Every pair is built with true as its third argument, whatever the input holds.
        List<IeArrayPair> ieArrayPairs = data.getPairs().stream()
                .map(pair -> new IeArrayPair(pair.getKey(), pair.getPairKey(), true))
                .collect(Collectors.toList());

        // The same changeDirection flag picks both the site whose service runs the calls and the
        // way the remote site reference is found, so the two values always describe the same
        // direction.
        Promise<SrmService> srmServicePromise = TopologyUtil.getSrmService(context, data.getChangeDirection());
        // When the direction changes, the remote site reference is the pair server's own remote
        // site (this site as the pair server sees it). Otherwise the pair server's known vmomi
        // reference is used directly and is already resolved.
        Promise<ManagedObjectReference> remoteSiteRefPromise = data.getChangeDirection() ? ((SrmPairSetup) context.pairSetup()).getPairServer().thenCompose(SrmServer::getPair)
                .thenApply(SrmPairSetup::pairServerVmomiRef) : Promises.resolve(((SrmPairSetup) context.pairSetup()).pairServerVmomiRef());

        // thenCombineCompose waits for both the service and the remote site reference before any
        // pair is added.
        return srmServicePromise.thenCombineCompose(remoteSiteRefPromise, (srmService, remoteSiteRef) ->
                addPairs(data.getAmMoRef(), ieArrayPairs, srmService, remoteSiteRef));
    }

    private Promise<DrDataList<ImportArrayPairResultData>> addPairs(ManagedObjectReference amMoRef, List<IeArrayPair> ieArrayPairs,
                                                                    SrmService srmService, ManagedObjectReference remoteSiteRef) {
        if (ieArrayPairs == null) {
            return Promises.resolve(null);
        }
        // One stub is shared by all pair additions for the array manager reference amMoRef.
        ArrayManager arrayManager = (ArrayManager) srmService.createStub(amMoRef);

        // Each pair's promise is merged into a stream that starts empty, so an empty pair list
        // collects to an empty DrDataList. The reduce combiner only matters for parallel streams,
        // and this stream is sequential.
        Stream<ImportArrayPairResultData> results = ieArrayPairs.stream()
                .map(ieArrayPair -> doAddPair(arrayManager, ieArrayPair, srmService, remoteSiteRef))
                .reduce(Streams.<ImportArrayPairResultData>empty(),
                        (stream, publisher) -> stream.merge(publisher),
                        (stream, publisher) -> stream.merge(publisher));

        return results.collect().thenApply(DrDataList::new);
    }

    private Promise<ImportArrayPairResultData> doAddPair(ArrayManager arrayManager, IeArrayPair ieArrayPair,
                                                         SrmService srmService, ManagedObjectReference remoteSiteRef) {
        String key = ieArrayPair.getKey();
        String pairKey = ieArrayPair.getPairKey();

        FuturePromise<ManagedObjectReference> addApTaskPromise = new FuturePromise<>();
        // The pair is registered against remoteSiteRef, and the callback promise resolves with the
        // server task's reference.
        arrayManager.addArrayPair(key, remoteSiteRef, pairKey, addApTaskPromise);
        // The result carries the pair's key and pair key, so the caller can match each outcome to
        // its pair whatever order the results arrive in.
        return addApTaskPromise.thenCompose(taskMoRef -> ImpexUtil.createOperationResult(taskMoRef, srmService))
                .thenApply(operationResult -> new ImportArrayPairResultData(ieArrayPair.getKey(), ieArrayPair.getPairKey(), operationResult));
    }

}
