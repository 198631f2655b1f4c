/*
 * Collects the names of all array managers on the local and the paired SRM server into one list.
 * It first resolves the service instance reference of each server. Then, per server, a property
 * collector query walks from that service instance through the storage manager to its array
 * managers and reads only their "name" property. The two name lists are joined, local names first.
 */
package com.vmware.srm.client.abr.am;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.StringDrData;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.vmomi.Service;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.constants.dr.SERVICE_INSTANCE;

import java.util.stream.Collectors;

/**
 * Methods for retrieving all array managers names from current and connected srm server.
 */
@DrInputType
public class ArrayManagersNamesDataHandler implements SrmRequestHandler {
   @Override
   public Promise<DrDataList<StringDrData>> handle(DrData input, SrmRequestContext context) {
      // The local (false) and peer (true) service instance lookups are built first, and both
      // references are then passed to the name queries.
      return getServiceInstance(context, false).thenCombineCompose(
            getServiceInstance(context, true), (localSiRef, remoteSiRef) -> {
               return getAmNames((SrmServersView) context.view(), localSiRef).thenCombine(
                     getAmNames((SrmServersView) context.view(), remoteSiRef),
                     (localAmsNames, remoteAmsNames) -> {
                        // Remote names are appended into the local list, which is returned. For
                        // example, local [A, B] and remote [C] give [A, B, C]; names present on
                        // both sides are kept twice.
                        localAmsNames.addAll(remoteAmsNames);
                        return localAmsNames;
                     });
            });
   }

   private Promise<ManagedObjectReference> getServiceInstance(SrmRequestContext context,
         boolean peer) {
      return TopologyUtil.getSrmService(context, peer)
            .thenCompose(Service::getServiceInstance)
            .thenApply(serviceInstance -> serviceInstance._getRef());
   }

   private Promise<DrDataList<StringDrData>> getAmNames(SrmServersView view,
         ManagedObjectReference siMoRef) {
      ObjectSpecBuilder objectSpecBuilder = new ObjectSpecBuilder(siMoRef, true);
      // Traversal path: service instance, then the storage manager in its content, then the
      // storage manager's "arrayManager" property, which reaches each array manager object.
      objectSpecBuilder.traverseTo(SERVICE_INSTANCE.CONTENT_.STORAGE_MANAGER, true)
            .traverseTo("arrayManager");

      // Only objects of type DrStorageArrayManager are asked for, and only their "name" property.
      PropertyCollector.FilterSpec filterSpec = PCUtil.createFilterSpec(objectSpecBuilder.build(),
            new PropertyCollector.PropertySpec[]{PCUtil.createPropertySpec("DrStorageArrayManager",
                  new String[]{"name"})});
      // Each returned object reference becomes one StringDrData holding its name, in the order
      // getMoRefs yields them.
      return PCUtil.retrieveProperties(view, new PropertyCollector.FilterSpec[]{filterSpec})
            .thenApply(
                  result -> result.getMoRefs().stream()
                        .map(id -> result.tryGetProperty(id, "name"))
                        .map(name -> (String) name)
                        .map(StringDrData::new)
                        .collect(Collectors.toList()))
            .thenApply(DrDataList::new);
   }
}
