/*
 * Looks up datastore names of one vCenter with the property collector and caches the pending
 * promise for each datastore, keyed by the reference's value string. Because the promise itself is
 * cached, callers asking for the same datastore share one server read, and a failed read stays
 * cached as failed. The key ignores the reference type, so two references with the same value
 * share an entry.
 */
package com.vmware.dr.client.shared.datastores;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.vmomi.vc.VcService;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectContent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.ArrayUtils;

/**
 * Datastore names of one vCenter, each read once for the life of the cache (one request).
 */
public class DatastoreCache {
   private final VcService _vc;
   private final Map<String, Promise<String>> _names = new ConcurrentHashMap<>();

   public DatastoreCache(VcService vc) {
      _vc = vc;
   }

   /** The current name of a datastore of this vCenter; null when the server has no name. */
   public Promise<String> getName(ManagedObjectReference datastore) {
      // computeIfAbsent on the ConcurrentHashMap stores the first promise built for a key, and
      // later calls return that same promise.
      return _names.computeIfAbsent(datastore.getValue(), key -> readName(datastore));
   }

   /**
    * Asks for the single name property of one datastore once the service content is available. An
    * empty result, or an empty property set on the first object, gives null; otherwise the first
    * property value is cast to String.
    */
   private Promise<String> readName(ManagedObjectReference datastore) {
      return _vc.getContent().thenCompose(content -> {
         PropertyCollector pc = _vc.createStub(content.getPropertyCollector());
         FuturePromise<ObjectContent[]> result = new FuturePromise<>();
         pc.retrieveContents(new PropertyCollector.FilterSpec[] { PCUtil.createFilterSpec(
               new ObjectSpecBuilder(datastore).build(),
               PCUtil.createPropertySpec("Datastore", "name")) }, result);
         return result;
      }).thenApply(contents -> ArrayUtils.isEmpty(contents) || ArrayUtils.isEmpty(contents[0].getPropSet())
            ? null : (String) contents[0].getPropSet()[0].getVal());
   }
}
