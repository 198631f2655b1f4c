/*
 * Serves requests for the storage profiles of a storage policy protection group. The handler takes
 * the group reference from the request and builds a provider over the request's SRM servers view.
 * It then returns the provider's asynchronous list of profile entries unchanged.
 */
package com.vmware.srm.client.groups.sps.related;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.groups.sps.data.StorageProfileInfo;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;

/**
 * Handles the request for the storage profiles of a Storage Policy Protection Group.
 * Returns {@link DrDataList} of {@link StorageProfileInfo} for the given group reference.
 */
@DrInputType(MoRefData.class)
public class SppgStorageProfilesDataHandler implements SrmRequestHandler
{
   @Override
   public Promise<? extends DrDataList<StorageProfileInfo>> handle(DrData input,
                                                                   SrmRequestContext context)
   {
      // The @DrInputType annotation declares MoRefData as the input, which is what makes this cast
      // expected to hold.
      MoRefData groupRef = (MoRefData) input;
      // A new provider is built per request because it is bound to this request's view.
      SppgStorageProfilesDataProvider sppgStorageProfilesDataProvider =
            new SppgStorageProfilesDataProvider((SrmServersView) context.view());
      return sppgStorageProfilesDataProvider.createResult(groupRef);
   }
}
