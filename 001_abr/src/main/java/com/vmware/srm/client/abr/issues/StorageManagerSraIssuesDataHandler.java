/*
 * Builds warning issues about array managers and storage adapters for either the local server or
 * its paired server. handle dispatches "getArrayPairs" with the same boolean input, then passes
 * the pairs to getIssues. getIssues first turns pairs with no peer, or with a peer that is not
 * enabled, into issues. It then reads storage manager, adapter and array manager properties in one
 * property-collector call and adds issues for adapter faults, failed array discovery and
 * adapter/peer version or reload problems. Both stages fill one result list, so pair issues always
 * come before the property-derived ones.
 */
package com.vmware.srm.client.abr.issues;

import com.vmware.dr.client.shared.issues.data.IssueInfo;
import com.vmware.dr.client.shared.issues.data.IssueStatus;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.abr.am.data.ArrayPairData;
import com.vmware.srm.client.abr.utils.AbrL10N;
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
import com.vmware.srm.client.infrastructure.utils.ManagedObjectUtil;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmPairSetup;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.impl.vmomi.ClientUtils;
import com.vmware.vim.binding.dr.fault.MultipleFault;
import com.vmware.vim.binding.dr.storage.ArrayManager;
import com.vmware.vim.binding.dr.storage.LocalizableString;
import com.vmware.vim.binding.dr.storage.StorageAdapter;
import com.vmware.vim.binding.dr.storage.StorageManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.constants.dr.SERVICE_INSTANCE;
import com.vmware.vim.constants.dr.storage.STORAGE_ADAPTER;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Populates data for SRA-related issues: array manager connection, SRA-peer compatibility.
 */
@DrInputType(BooleanDrData.class)
public class StorageManagerSraIssuesDataHandler implements SrmRequestHandler {
   @Override
   public Promise<? extends DrData> handle(DrData input,
                                           final SrmRequestContext context) {
      // The input is a BooleanDrData, as declared by @DrInputType. True picks the local server's
      // guid and false picks the paired server's guid.
      final boolean isLocal = ((BooleanDrData)input).getValue();
      // The service instance reference for the chosen server is the root of the property-collector
      // traversal and the resource object of adapter-fault issues. Its type and value are both
      // "DrServiceInstance", keyed by the server guid.
      final MoRefData siRef = new MoRefData(
         ClientUtils.createMoRef(
            "DrServiceInstance",
            "DrServiceInstance",
            isLocal
                ? ((SrmServer)context.extServer()).guid()
                : ((SrmPairSetup)context.pairSetup()).pairServerGuid()));
      // The original input is forwarded unchanged, so the array pairs come from the same side
      // (local or paired) as the service instance chosen above.
      final Promise<DrDataList<ArrayPairData>> pairResultPromise = context.dispatch("getArrayPairs", input);
      // thenCompose is used because getIssues itself returns a promise from the property
      // retrieval.
      return pairResultPromise.thenCompose(pairResult -> getIssues(siRef, (SrmServersView) context.view(), pairResult));
   }

   private Promise<DrDataList<IssueInfo>> getIssues(ManagedObjectReference siRef, SrmServersView view, DrDataList<ArrayPairData> pairResult) {
      DrDataList<IssueInfo> result = new DrDataList();

      // Each pair adds at most one issue. A pair without a peer gets the no-peer description, and
      // a pair whose peer exists but is not enabled gets the peer-unavailable one. A pair with an
      // enabled peer adds nothing.
      for (ArrayPairData arrayPair : pairResult) {
         if (!arrayPair.getHasPeer()) {
            result.add(new IssueInfo(
               arrayPair.getLocalArrayManagerRef(),
               arrayPair.getLocalArrayManagerName(),
               AbrL10N.localize("noPeerAmIssueDescription"),
               null,
               IssueStatus.warning,
               null,
               AbrL10N.localize("am.issue.type")
            ));
         } else if (!arrayPair.isEnabled()) {
            result.add(new IssueInfo(
               arrayPair.getLocalArrayManagerRef(),
               arrayPair.getLocalArrayManagerName(),
               AbrL10N.localize("peerUnavailableIssueDescription"),
               null,
               IssueStatus.warning,
               null,
               AbrL10N.localize("am.issue.type")
            ));
         }
      }

      // The traversal goes from the service instance to its storage manager. Both "adapter" and
      // "arrayManager" are then requested on that same storage-manager step, and the values they
      // return are discarded.
      ObjectSpecBuilder builder = new ObjectSpecBuilder(siRef, true);
      ObjectSpecBuilder.TraversalSpecBuilder specBuilder = builder.traverseTo(SERVICE_INSTANCE.CONTENT_.STORAGE_MANAGER);
      specBuilder.traverseTo("adapter");
      specBuilder.traverseTo("arrayManager");

      // There is one property spec per managed type. Only the array manager's "name" is fetched as
      // a plain name, because it labels the discovery-failure issue, while the adapter's display
      // name comes from its info.
      PropertyCollector.FilterSpec filter = PCUtil.createFilterSpec(builder.build(),
         new PropertyCollector.PropertySpec[]{
            PCUtil.createPropertySpec(
               "DrStorageStorageManager",
               new String[]{"adapterFault"}),
            PCUtil.createPropertySpec(
               "DrStorageStorageAdapter",
               new String[]{
                  STORAGE_ADAPTER.INFO_.VERSION,
                  STORAGE_ADAPTER.INFO_.NAME,
                  "peer"}),
            PCUtil.createPropertySpec(
               "DrStorageArrayManager",
               new String[]{
                  "name",
                  "arrayDiscoveryStatus"})
         }
      );

      final Promise<PcResult> sraResultPromise = PCUtil.retrieveProperties(view, new PropertyCollector.FilterSpec[]{filter});
      return sraResultPromise.thenApply(sraResult -> {
            // Each returned reference matches at most one type branch, so only that type's locals
            // are set and the others stay null. For example, a storage manager reference leaves
            // version and peers null, so createStorageAdapterIssue returns null for it and only an
            // adapter-fault issue can result.
            for (ManagedObjectReference ref : sraResult.getMoRefs()) {
               MultipleFault storageAdapterFaults = null;
               String version = null;
               StorageAdapter.Peer[] peers = null;
               ArrayManager.ArrayDiscoveryStatus discoveryStatus = null;
               LocalizableString sraName = null;

               if (ManagedObjectUtil.isOfType(ref, StorageManager.class)) {
                  storageAdapterFaults =
                     (MultipleFault) sraResult.tryGetProperty(ref, "adapterFault");
               } else if (ManagedObjectUtil.isOfType(ref, ArrayManager.class)) {
                  discoveryStatus =
                     (ArrayManager.ArrayDiscoveryStatus) sraResult.getProperty(ref, "arrayDiscoveryStatus");
               } else if (ManagedObjectUtil.isOfType(ref, StorageAdapter.class)) {
                  version = (String) sraResult.getProperty(ref, STORAGE_ADAPTER.INFO_.VERSION);
                  peers = (StorageAdapter.Peer[]) sraResult.getProperty(ref, "peer");
                  sraName = (LocalizableString) sraResult.getProperty(ref, STORAGE_ADAPTER.INFO_.NAME);
               }

               // The adapter-fault issue is attached to the service instance reference with an
               // empty name, not to the storage manager reference being iterated.
               if (storageAdapterFaults != null) {
                  result.add(new IssueInfo(
                     siRef,
                     "",
                     AbrL10N.localize("sraIssueDescription"),
                     null,
                     IssueStatus.warning,
                     null,
                     AbrL10N.localize("sra.issue.type")
                  ));
               }

               // A discovery status is only reported when it carries a fault. The issue uses the
               // status's start timestamp as its time and the array manager's fetched name as its
               // label.
               if (discoveryStatus != null && discoveryStatus.fault != null) {
                  result.add(new IssueInfo(
                     ref,
                     (String)sraResult.getProperty(ref, "name"),
                     AbrL10N.localize("amPingFailedIssueDescription"),
                     discoveryStatus.startTimestamp.getTime(),
                     IssueStatus.warning,
                     null,
                     AbrL10N.localize("am.issue.type")
                  ));
               }

               String peerVersion = null;
               MethodFault reloadFault = null;
               // Only the first peer entry is inspected. An empty array, a null array or a null
               // first entry leaves peerVersion and reloadFault null, and no adapter issue
               // follows.
               if (ArrayUtils.isNotEmpty(peers) && peers[0] != null) {
                  peerVersion = peers[0].version;
                  reloadFault = peers[0].reloadFault;
               }

               // This is called for every reference, but it only yields an issue for adapters that
               // have both a version and a peer version.
               IssueInfo storageAdapterIssue = createStorageAdapterIssue(version, peerVersion, reloadFault, ref, sraName);
               if (storageAdapterIssue != null) {
                  result.add(storageAdapterIssue);
               }
            }

            return result;
         }
      );
   }

   /**
    * Returns null when either version is empty. A version mismatch takes priority over a reload
    * fault: "2.1" against "2.0" yields the mismatch description even when a reload fault is
    * present. Equal versions with no reload fault return null. The issue is labelled with
    * sraName.text, which is only read once both versions are non-empty.
    */
   private IssueInfo createStorageAdapterIssue(String version,
                                               String peerVersion,
                                               MethodFault reloadFault,
                                               ManagedObjectReference resourceObject,
                                               LocalizableString sraName) {
      if (StringUtils.isEmpty(version) || StringUtils.isEmpty(peerVersion)) {
         return null;
      } else {
         String descriptionKey;
         if (!version.equals(peerVersion)) {
            descriptionKey = "versionMismatchSraIssueDescription";
         } else if (reloadFault != null) {
            descriptionKey = "brokenPeerSraIssueDescription";
         } else {
            return null;
         }

         return new IssueInfo(
            resourceObject,
            sraName.text,
            AbrL10N.localize(descriptionKey),
            null,
            IssueStatus.warning,
            null,
            AbrL10N.localize("sra.issue.type")
         );
      }
   }
}
