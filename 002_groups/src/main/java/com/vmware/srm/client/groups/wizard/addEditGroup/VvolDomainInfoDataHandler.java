/*
 * Resolves the SRM service for the selected site, finds its Vvol replication provider through
 * ReplicationUtil, and asks that provider for its domains. Each DomainInfo is converted with
 * VvolDomainInfoData.fromVmodl into the returned list. A missing provider rejects the promise with
 * a localized RuntimeFault. A null or empty domain array gives an empty list.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup;

import com.vmware.dr.client.shared.data.groups.ReplicationType;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.groups.util.GroupL10N;
import com.vmware.srm.client.groups.util.ReplicationUtil;
import com.vmware.srm.client.groups.wizard.addEditGroup.data.vvol.VvolDomainInfoData;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.replication.VvolProvider;
import com.vmware.vim.binding.dr.vvolProvider.DomainInfo;
import com.vmware.vim.binding.vmodl.RuntimeFault;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang.ArrayUtils;

/**
 * Handler class used to populate the wizard step that displays for selection the vvol domains.
 */
@DrInputType(MoRefData.class)
public class VvolDomainInfoDataHandler implements SrmRequestHandler {
   @Override
   public Promise<DrDataList<VvolDomainInfoData>> handle(DrData input, SrmRequestContext context) {
      MoRefData selectedSite = (MoRefData) input;
      SrmServersView view = (SrmServersView) context.view();

      // The selected-site moref decides which SRM service is used, so the domains come from the
      // provider of that site's server.
      return TopologyUtil.getSrmService(view, selectedSite, false)
            .thenCompose(srmService -> getDomainInfo(view, srmService))
            .thenApply(domainInfoResult -> {
               // ArrayUtils.isEmpty treats null and zero-length arrays alike, so both produce
               // DrDataList.empty() and not a failure.
               if (ArrayUtils.isEmpty(domainInfoResult)) {
                  return DrDataList.empty();
               }
               else {
                  return Arrays.stream(domainInfoResult)
                        .map(VvolDomainInfoData::fromVmodl)
                        .collect(DrDataList::new, ArrayList::add, ArrayList::addAll);
               }
            });
   }

   private Promise<DomainInfo[]> getDomainInfo(SrmServersView view, SrmService srmService) {
      return ReplicationUtil
            .getReplicationProvider(view, srmService, ReplicationType.Vvol)
            .thenCompose(providerRef -> {
               // A null provider reference, meaning no Vvol provider was found, is turned into a
               // rejection, so no stub is created from a null reference.
               if (null == providerRef) {
                  return Promises.reject(new RuntimeFault(GroupL10N.localize("vvol.provider.error")));
               }

               VvolProvider vvolProvider = (VvolProvider) srmService.createStub(providerRef);
               FuturePromise<DomainInfo[]> domainPromise = new FuturePromise<>();

               // The FuturePromise is the callback for getDomains and is returned as the result,
               // so the promise returned here follows that call.
               vvolProvider.getDomains(domainPromise);

               return domainPromise;
            });
   }
}
