/*
 * Lists the storage adapters of the local or paired server as SraDrData. handle builds a service
 * instance → storage manager → adapter traversal, fetches the adapter properties in one
 * property-collector call, and maps every returned reference through createSraData. createSraData
 * copies the adapter's info, supported models and software. It then derives status and
 * stretched-storage labels through AbrUtils from the adapter's own version and its first peer
 * entry.
 */
package com.vmware.srm.client.abr.storage;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.abr.storage.data.SraDrData;
import com.vmware.srm.client.abr.utils.AbrUtils;
import com.vmware.srm.client.infrastructure.commonData.BooleanDrData;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmPairSetup;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.impl.vmomi.ClientUtils;
import com.vmware.vim.binding.dr.storage.StorageAdapter;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.constants.dr.SERVICE_INSTANCE;
import com.vmware.vim.constants.dr.storage.STORAGE_ADAPTER;

import java.util.ArrayList;

import org.apache.commons.lang.ArrayUtils;

@DrInputType(BooleanDrData.class)
public class StorageAdaptersDataHandler implements SrmRequestHandler {
   @Override
   public Promise<DrDataList<SraDrData>> handle(DrData input,
                                                final SrmRequestContext context) {
      final BooleanDrData localData = (BooleanDrData) input;
      // The boolean input picks the local server's guid when true and the paired server's guid
      // otherwise, as the root of the traversal.
      final ManagedObjectReference serviceInstanceRef = ClientUtils.createMoRef(
         "DrServiceInstance",
         "DrServiceInstance",
         localData.getValue()
            ? ((SrmServer)context.extServer()).guid()
            : ((SrmPairSetup)context.pairSetup()).pairServerGuid());
      final ObjectSpecBuilder builder = new ObjectSpecBuilder(serviceInstanceRef, true);
      builder
         .traverseTo(SERVICE_INSTANCE.CONTENT_.STORAGE_MANAGER, true)
         .traverseTo("adapter");

      // Only adapter properties are requested. "info" supplies name, uuid, version, vendor, help
      // URL and install path, while "peer" drives the status calculation.
      final PropertyCollector.PropertySpec sraAdaptersProperty = PCUtil.createPropertySpec(
         "DrStorageStorageAdapter",
         new String[]{
            "info",
            "replicationSoftware",
            "arrayModel",
            STORAGE_ADAPTER.FEATURES_.STRETCHED_STORAGE_SUPPORT,
            "peer"}
      );
      final PropertyCollector.FilterSpec filter = PCUtil.createFilterSpec(builder.build(),
         new PropertyCollector.PropertySpec[]{sraAdaptersProperty});

      // One SraDrData is built for each returned reference, in the order the result lists them.
      return PCUtil.retrieveProperties(context.view(), new PropertyCollector.FilterSpec[]{filter})
         .thenApply(pcResult -> (DrDataList) pcResult.getMoRefs().stream()
                 .map(sraMoRef -> createSraData(sraMoRef, pcResult))
                 .collect(DrDataList::new, ArrayList::add, ArrayList::addAll)
         );
   }

   private SraDrData createSraData(ManagedObjectReference moRef, PcResult pcResult) {
      final StorageAdapter.Info info = (StorageAdapter.Info) pcResult.getProperty(moRef, "info");

      final SraDrData sraData = new SraDrData();
      sraData.setMoRef(new MoRefData(moRef));
      sraData.setName(info.name.text);
      sraData.setUuid(info.uuid);
      sraData.setVersion(info.version);
      sraData.setVendor(info.vendor.text);
      sraData.setVendorUrl(info.helpUrl);
      sraData.setInstallLocation(info.installPath);
      sraData.setSupportedModels(
         (StorageAdapter.ArrayModel[]) pcResult.getProperty(moRef, "arrayModel")
      );
      sraData.setSupportedSoftware(
         (StorageAdapter.ReplicationSoftware[]) pcResult.getProperty(moRef, "replicationSoftware")
      );

      // The peer is read with tryGetProperty while the other properties use getProperty. An empty
      // or null peer array leaves peerVersion and peerFault null and leaves no peer adapter
      // reference set. Only the first entry is used.
      final StorageAdapter.Peer[] peerAdapter = (StorageAdapter.Peer[]) pcResult.tryGetProperty(moRef, "peer");
      final boolean hasPeerAdapter = ArrayUtils.isNotEmpty(peerAdapter);
      final String peerVersion = hasPeerAdapter ? peerAdapter[0].version : null;
      final Exception peerFault = hasPeerAdapter ? peerAdapter[0].reloadFault : null;
      if (hasPeerAdapter) {
         sraData.setPeerAdapterRef(new MoRefData(peerAdapter[0].adapter));
      }

      // The status is stored first because the label is computed from the stored value read back
      // through getStatus.
      sraData.setStatus(
         AbrUtils.calculateSraStatus(info.version, peerVersion, peerFault));
      sraData.setStatusLabel(
         AbrUtils.getSraStatusLabel(sraData.getStatus()));

      // The same ordering applies here: the stretched-storage flag must be set before its label is
      // derived from isStretchedStorageSupported.
      sraData.setStretchedStorageSupported(
         (Boolean) pcResult.getProperty(moRef, STORAGE_ADAPTER.FEATURES_.STRETCHED_STORAGE_SUPPORT));
      sraData.setStretchedStorageLabel(
         AbrUtils.getStretchedStorageLabel(sraData.isStretchedStorageSupported()));

      return sraData;
   }
}
