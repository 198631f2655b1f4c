/*
 * Finds the accessible datastores for a placement object. A resource pool is first replaced by its
 * owner; then the datastore property of that object is read, and a second query keeps only
 * datastores whose summary.accessible is true. Each stage is a promise chained on the one before
 * it, and the result keeps the order the server returned, without duplicates.
 */
package com.vmware.dr.client.shared.datastores;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.infrastructure.utils.ManagedObjectUtil;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;

/**
 * The accessible datastores that VMs placed on a host, a compute resource or a resource pool (the
 * input) can use: those of the host, or of the compute resource that owns the pool.
 */
@DrInputType(MoRefData.class)
public class SearchableDatastoresDataHandler implements SrmRequestHandler {
   private static final String ACCESSIBLE = "summary.accessible";

   @Override
   public Promise<DrDataList<MoRefData>> handle(DrData input, SrmRequestContext context) {
      MoRefData placement = (MoRefData) input;
      ServersView view = context.view();
      // Hosts and compute resources are used as they are; only resource pools need the extra owner
      // lookup.
      Promise<ManagedObjectReference> owner = ManagedObjectUtil.isOfType(placement, ResourcePool.class)
            ? PCUtil.retrieveProperty(view, placement, "owner")
            : Promises.resolve(placement);
      return owner
            .thenCompose(ref -> PCUtil.<ManagedObjectReference[]>retrieveProperty(view, ref, "datastore"))
            .thenCompose(datastores -> {
               // A null or empty datastore array ends the chain early with an empty list and skips
               // the accessibility query.
               if (ArrayUtils.isEmpty(datastores)) {
                  return Promises.resolve(new DrDataList<>());
               }
               // The LinkedHashSet drops repeated references but keeps the server order for the
               // output.
               Set<ManagedObjectReference> refs = new LinkedHashSet<>(Arrays.asList(datastores));
               return PCUtil.retrieveProperties(view, refs, ACCESSIBLE).thenApply(pcResult -> {
                  DrDataList<MoRefData> result = new DrDataList<>();
                  // A missing accessible value is treated as not accessible.
                  refs.stream().filter(ds -> Boolean.TRUE.equals(pcResult.tryGetProperty(ds, ACCESSIBLE)))
                        .forEach(ds -> result.add(new MoRefData(ds)));
                  return result;
               });
            });
   }
}
