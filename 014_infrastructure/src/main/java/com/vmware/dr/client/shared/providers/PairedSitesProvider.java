package com.vmware.dr.client.shared.providers;

import com.vmware.dr.client.shared.providers.related.RelatedObjectsProvider;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.PromiseResult;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a per-site provider for the SRM server of the request and for its paired server and joins
 * the results, local site first. The source object is ignored.
 */
public class PairedSitesProvider<T extends DrData> implements RelatedObjectsProvider<Object, T> {
   private static final Logger LOGGER = LoggerFactory.getLogger(PairedSitesProvider.class);

   private final SrmRequestContext _context;
   private final RelatedObjectsProvider<SrmServer, T> _siteProvider;

   public PairedSitesProvider(SrmRequestContext context,
         RelatedObjectsProvider<SrmServer, T> siteProvider) {
      _context = context;
      _siteProvider = siteProvider;
   }

   /**
    * A failure on the local site fails the result. When the paired site cannot be reached its
    * objects are left out.
    */
   @Override
   public Promise<DrDataList<T>> getRelatedObjects(Object source) {
      Promise<Collection<T>> local = TopologyUtil.getSrmServer(_context, false)
            .thenCompose(srm -> _siteProvider.getRelatedObjects(srm));
      Promise<PromiseResult<Collection<T>>> remote = TopologyUtil.getSrmServer(_context, true)
            .<Collection<T>>thenCompose(srm -> _siteProvider.getRelatedObjects(srm))
            .materialize();
      return local.thenCombine(remote, (localItems, remoteResult) -> {
         DrDataList<T> result = new DrDataList<>(localItems);
         if (remoteResult.isSuccessful()) {
            result.addAll(remoteResult.getResult());
         } else {
            LOGGER.warn("Objects of the paired site are left out", remoteResult.getError());
         }
         return result;
      });
   }
}
