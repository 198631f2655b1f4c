/*
 * Removes a batch of permissions through the SRM authorization manager of a single site. The first
 * item's isLocal flag picks that site, and every item is sent there. One removeEntityPermission
 * call is issued per item without waiting for the others. Items on the site itself
 * (DrServiceInstance) also get a matching removal on the storage manager, which mirrors how site
 * permissions are set. Promises.all waits for every call before the handler answers with
 * DrData.EMPTY.
 */
package com.vmware.srm.client.sites.permissions;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.sites.permissions.data.RemoveMultiplePermissionData;
import com.vmware.srm.client.sites.permissions.data.RemovePermissionData;
import com.vmware.srm.client.topology.client.vmomi.Service;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.AuthorizationManager;
import com.vmware.vim.binding.dr.ServiceInstanceContent;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.LinkedList;
import java.util.List;

@DrInputType(RemoveMultiplePermissionData.class)
public class RemoveMultiplePermissionsDataHandler implements SrmRequestHandler {

   @Override
   public Promise<? extends DrData> handle(DrData input, SrmRequestContext context) {
      RemoveMultiplePermissionData removeData = (RemoveMultiplePermissionData) input;
      RemovePermissionData[] datas = removeData.getDatas();
      // Only datas[0] decides the site. An empty array throws ArrayIndexOutOfBoundsException here,
      // before any call is made.
      Promise<SrmService> srmPromise = TopologyUtil.getSrmService(context, !datas[0].isLocal());
      Promise<ServiceInstanceContent> serviceInstanceContentPromise = srmPromise.thenCompose(Service::getContent);
      return srmPromise.thenCombineCompose(serviceInstanceContentPromise, (srm, content) -> {
         ManagedObjectReference srmAuthManager = content.getAuthorizationManager();
         AuthorizationManager authorizationManager = (AuthorizationManager) srm.createStub(srmAuthManager);
         // Holds one promise per removal call, so it can end up longer than datas.
         List<FuturePromise<Void>> futurePromises = new LinkedList<>();
         for (RemovePermissionData data : datas) {
            FuturePromise<Void> futurePromise = new FuturePromise<>();
            authorizationManager
                  .removeEntityPermission(data.getEntity(),
                                          data.getPrincipal(),
                                          data.isGroup(),
                                          futurePromise);
            futurePromises.add(futurePromise);
            // The check uses each item's own entity type, so a batch can mix site items and other
            // items.
            if ("DrServiceInstance".equals(data.getEntity().getType())) {
               // Site permissions are also removed from the storage manager
               ManagedObjectReference storageManager = content.getStorageManager();
               FuturePromise<Void> futurePromiseStorageManager = new FuturePromise<>();
               authorizationManager
                     .removeEntityPermission(storageManager,
                                             data.getPrincipal(),
                                             data.isGroup(),
                                             futurePromiseStorageManager);
               futurePromises.add(futurePromiseStorageManager);
            }
         }
         // When the list is longer than datas.length, toArray allocates a larger array, so every
         // promise is still awaited. Example: two items, one of them a site, give three promises.
         return Promises.all(futurePromises
                                   .toArray(new FuturePromise[datas.length]))
                        .thenApply(aVoid -> DrData.EMPTY);
      });
   }
}
