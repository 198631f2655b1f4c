/*
 * Builds the list of virtual machines that an HBR replication provider reports as unprotected, for
 * the SRM server named by the input moref. The server promise and its service content are joined
 * so that one step has both the replication manager and the server stub factory. A property
 * collector query then fetches the provider's unprotectedVmCount. Only when that count is positive
 * is the provider asked for VM records, and each record becomes an excluded, unselected HbrVmData.
 * Every step is chained on promises, so a rejection at any stage rejects the whole result.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.groups.util.GroupL10N;
import com.vmware.srm.client.groups.util.VmUtil;
import com.vmware.srm.client.groups.wizard.addEditGroup.data.HbrVmData;
import com.vmware.srm.client.groups.wizard.addEditGroup.data.VmProtectionStatus;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.infrastructure.utils.MixedUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.ServiceInstanceContent;
import com.vmware.vim.binding.dr.replication.HbrProvider;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DrInputType(MoRefData.class)
public class HbrUnprotectedVmsDataHandler implements SrmRequestHandler {
   private static final Logger LOGGER = LoggerFactory.getLogger(HbrUnprotectedVmsDataHandler.class);

   @Override
   public Promise<? extends DrDataList<HbrVmData>> handle(DrData input, SrmRequestContext context) {
      MoRefData moref = (MoRefData) input;
      // The cast assumes the request context's view is an SrmServersView. The resolved list is
      // wrapped in a DrDataList for the response.
      return getUnprotectedVmsInfo(moref, (SrmServersView) context.view()).thenApply(DrDataList::new);
   }

   private Promise<List<HbrVmData>> getUnprotectedVmsInfo(ManagedObjectReference selectedSite,
         SrmServersView view) {

      LOGGER.trace("Getting hbr uprotected vms info based on moref [{}]", selectedSite);

      // The server GUID carried by the selected site's moref decides which SRM server is queried.
      Promise<SrmServer> srmPromise = view.getSrmBy(selectedSite.getServerGuid());

      Promise<ServiceInstanceContent> siContentPromise =
            srmPromise.thenCompose(srm -> srm.service().getContent());

      // siContentPromise already depends on srmPromise. Combining the two gives the lambda the
      // server, needed later for the stub, and the content, needed now for the replication
      // manager.
      return srmPromise
            .thenCombineCompose(siContentPromise, (srm, siContent) -> {
               // prepare the HbrProvider lookup spec
               ObjectSpecBuilder builder =
                     new ObjectSpecBuilder(siContent.replicationManager, true);
               // The traversal starts at the replication manager and follows its
               // replicationProvider property. The property spec below names only the
               // DrReplicationHbrProvider type, so the query asks only for that provider's
               // unprotectedVmCount.
               builder.traverseTo("replicationProvider");

               PropertyCollector.FilterSpec spec = PCUtil.createFilterSpec(builder.build(),
                     new PropertyCollector.PropertySpec[] {
                     PCUtil.createPropertySpec("DrReplicationHbrProvider",
                           new String[] { "unprotectedVmCount" }) });

               // get the hbr provider
               return PCUtil.retrieveProperties(view, spec).thenCompose(pcResult -> getHbrVmsData(srm, pcResult));
            });
   }

   private Promise<List<HbrVmData>> getHbrVmsData(SrmServer srm, PcResult pcResult) {
      // Both early returns and the final mapping lambda hand back this same list; the lambda
      // appends to it.
      List<HbrVmData> result = new LinkedList<>();

      if (pcResult.getMoRefs().isEmpty()) {
         return Promises.resolve(result);
      }
      // Only the first moref from the result's iterator is used; any further matches are ignored.
      ManagedObjectReference hbrProviderRef = pcResult.getMoRefs().iterator().next();
      Integer unprotectedVmCount =
            (Integer) pcResult.getProperty(hbrProviderRef, "unprotectedVmCount");

      // A null count, where the property is absent, is treated like zero: the result resolves
      // empty and no remote call is made.
      if (unprotectedVmCount == null || unprotectedVmCount == 0) {
         return Promises.resolve(result);
      }

      HbrProvider hbrProvider = (HbrProvider) srm.service().createStub(hbrProviderRef);

      FuturePromise<HbrProvider.VmInfo[]> futurePromise = new FuturePromise<>();
      // The second argument is the count just read, so the request size follows it. For example, a
      // count of 3 leads to getUnprotectedVmInfo(0, 3, null, ...). The FuturePromise serves as the
      // call's callback and is also the promise that gets chained.
      hbrProvider.getUnprotectedVmInfo(0, unprotectedVmCount, null, futurePromise);
      return futurePromise.thenApply(unprotectedVms -> {
         // A null or empty array adds nothing, and the list still resolves, possibly empty.
         if (ArrayUtils.isNotEmpty(unprotectedVms)) {
            for (HbrProvider.VmInfo vmInfo : unprotectedVms) {
               result.add(generateHbrVmData(vmInfo));
            }
         }
         LOGGER.trace("Found {} unprotected hbr vms", result.size());
         return result;
      });
   }

   private HbrVmData generateHbrVmData(HbrProvider.VmInfo vmInfo) {
      HbrVmData spec = new HbrVmData();
      // The provider's name is passed through the vim entity-name unescaping before display.
      spec.name = MixedUtil.unescapeVimEntityNameSpecialChars(vmInfo.name);
      spec.vm = new MoRefData(vmInfo.vm);
      // The localization key is "vm.replicationStatus." followed by the toString of the status
      // computed from the replication info.
      spec.replicationStatus = GroupL10N.localize("vm.replicationStatus."
            + VmUtil.calculateVmStatus(vmInfo.replicationInfo).toString());
      // Every VM returned by this handler is marked excluded, unselected and unprotected, whatever
      // its replication status.
      spec.protectionStatus = VmProtectionStatus.EXCLUDED;
      spec.selected = false;
      spec.isProtected = false;
      return spec;
   }
}
