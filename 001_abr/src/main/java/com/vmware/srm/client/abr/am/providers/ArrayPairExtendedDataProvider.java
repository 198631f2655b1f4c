/*
 * Builds the extended array-pair record shown for an array manager. The record is first filled
 * from the local manager's already retrieved properties, using the inherited base consumer and
 * then the storage adapter consumer. Next, the remote array manager is looked up asynchronously.
 * If one is found, its properties are fetched and the remote fields are filled in. If none is
 * found, the remote name falls back to the pair key. In both cases the combined pair name is
 * formatted last.
 */
package com.vmware.srm.client.abr.am.providers;

import static com.vmware.srm.client.abr.am.utils.Constants.ARRAY_MANAGER_EMPTY_NAME;
import static com.vmware.srm.client.abr.am.utils.Constants.ARRAY_PAIR_NAME_FORMATTER;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.abr.am.data.ArrayPairData;
import com.vmware.srm.client.abr.am.data.ArrayPairExtendedData;
import com.vmware.srm.client.abr.utils.AbrL10N;
import com.vmware.srm.client.abr.utils.AbrUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.storage.AdapterConnectionSpec;
import com.vmware.vim.binding.dr.storage.ArrayInfo;
import com.vmware.vim.binding.dr.storage.ArrayManager;
import com.vmware.vim.binding.dr.storage.StorageAdapter;
import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.constants.dr.storage.STORAGE_ADAPTER;

import java.util.Arrays;
import java.util.function.Consumer;

import org.apache.commons.lang.ArrayUtils;

public class ArrayPairExtendedDataProvider extends ArrayPairDataProvider {

   /**
    * Local array-manager properties requested in place of the inherited list; "adapter",
    * "connectionSpec" and "arrayDiscoveryStatus" are the ones read back in
    * getArrayPairSraConsumer.
    */
   private static final String[] ARRAY_MANAGER_PROPERTIES = new String[] { "name", "arrayInfo",
         "arrayPair", "adapter", "connectionSpec", "arrayDiscoveryStatus" };

   /**
    * Storage adapter properties; name text, version, "peer" and stretched-storage support are read
    * from the adapter reference in getArrayPairSraConsumer.
    */
   private static final String[] STORAGE_ADAPTER_PROPERTIES = new String[] {
         STORAGE_ADAPTER.INFO_.UUID, STORAGE_ADAPTER.INFO_.NAME_.TEXT,
         STORAGE_ADAPTER.INFO_.VERSION, "peer", STORAGE_ADAPTER.FEATURES_.STRETCHED_STORAGE_SUPPORT };

   public ArrayPairExtendedDataProvider(SrmServersView view) {
      super(view);
   }

   @Override
   protected String[] getArrayManagerProperties() {
      return ARRAY_MANAGER_PROPERTIES;
   }

   @Override
   protected String[] getStorageAdapterProperties() {
      return STORAGE_ADAPTER_PROPERTIES;
   }

   /**
    * The returned promise completes with the same arrayPair instance that was filled synchronously
    * here, after any remote fields have been added.
    */
   @Override
   protected Promise<ArrayPairExtendedData> getArrayPairReplicatedData(
         ManagedObjectReference moRef, PcResult pcResult, ArrayInfo arrayInfo,
         ArrayInfo.PeerArrayInfo peerArrayInfo) {
      ArrayPairExtendedData arrayPair = new ArrayPairExtendedData();
      Consumer<? super ArrayPairData> baseInfoConsumer = getArrayPairBaseConsumer(
            moRef, arrayInfo, peerArrayInfo, pcResult);
      Consumer<ArrayPairExtendedData> extendedInfoConsumer = getArrayPairSraConsumer(moRef, pcResult);

      // Both consumers must run before the remote lookup, because that lookup reads the local
      // manager reference and the remote pair key from arrayPair.
      baseInfoConsumer.accept(arrayPair);
      extendedInfoConsumer.accept(arrayPair);

      Promise<ManagedObjectReference> remoteManagerRefPromise =
            getRemoteArrayManager(arrayPair.getLocalArrayManagerRef(),
                  arrayPair.getRemoteArrayPairKey(), pcResult);

      return remoteManagerRefPromise.thenCompose(remoteManagerRef -> {
         // A null reference means no remote manager was resolved for the pair key, so the pair is
         // marked as having a peer only in this branch.
         if (remoteManagerRef != null) {
            arrayPair.setRemoteArrayManagerRef(new MoRefData(remoteManagerRef));
            arrayPair.setHasPeer(true);
            return getRemoteManagerInfoConsumer(remoteManagerRef, arrayPair.getRemoteArrayPairKey())
                  .thenApply(remoteManagerInfoConsumer -> {
                     remoteManagerInfoConsumer.accept(arrayPair);
                     // The name is formatted only after the remote consumer has run, so it uses
                     // the remote pair name that consumer may have set.
                     arrayPair.setArrayPairName(String.format(ARRAY_PAIR_NAME_FORMATTER,
                           arrayPair.getLocalArrayPairName(),
                           arrayPair.getRemoteArrayPairName()));
                     return arrayPair;
                  });
         } else {
            // Without a remote manager the raw key stands in for the remote name; for example,
            // local name "A" and key "k1" give "A ↔ k1".
            arrayPair.setRemoteArrayManagerName(ARRAY_MANAGER_EMPTY_NAME);
            arrayPair.setRemoteArrayPairName(arrayPair.getRemoteArrayPairKey());
            arrayPair.setArrayPairName(String.format(ARRAY_PAIR_NAME_FORMATTER,
                  arrayPair.getLocalArrayPairName(),
                  arrayPair.getRemoteArrayPairKey()));
            // An already resolved promise keeps both branches returning the same promise type for
            // thenCompose.
            return Promises.resolve(arrayPair);
         }
      });
   }

   /**
    * Reads the properties once, when called, and returns a consumer that copies them onto any pair
    * passed to it; missing adapter data is shown as the localized "sra.notInstalled" text.
    */
   protected Consumer<ArrayPairExtendedData> getArrayPairSraConsumer(ManagedObjectReference moRef, PcResult pcResult) {
      ManagedObjectReference storageAdapter = (ManagedObjectReference) pcResult.tryGetProperty(moRef, "adapter");
      AdapterConnectionSpec[] connectionSpec = (AdapterConnectionSpec[]) pcResult.tryGetProperty(moRef,
            "connectionSpec");
      ArrayManager.ArrayDiscoveryStatus arrayDiscoveryStatus = (ArrayManager.ArrayDiscoveryStatus) pcResult.tryGetProperty(moRef,
            "arrayDiscoveryStatus");

      return arrayPair -> {
         // Only the first address value of the first connection spec is kept; if either array is
         // null or empty, the address is left unset.
         if (ArrayUtils.isNotEmpty(connectionSpec)) {
            KeyValue[] address = connectionSpec[0].address;
            if (ArrayUtils.isNotEmpty(address)) {
               arrayPair.setLocalConnectionSpecAddress(address[0].value);
            }
         }
         if (storageAdapter != null) {
            arrayPair.setLocalAdapterMoRef(new MoRefData(storageAdapter));
            arrayPair.setStorageAdapterName((String) pcResult.getProperty(storageAdapter,
                  STORAGE_ADAPTER.INFO_.NAME_.TEXT));
            arrayPair.setLocalAdapterVersion((String) pcResult.getProperty(storageAdapter,
                  STORAGE_ADAPTER.INFO_.VERSION));

            // Only the first peer entry is used; with no peer, the remote SRA version is reported
            // as not installed.
            StorageAdapter.Peer[] peerAdapter = (StorageAdapter.Peer[]) pcResult.tryGetProperty(storageAdapter,
                  "peer");
            if (ArrayUtils.isNotEmpty(peerAdapter)) {
               arrayPair.setRemoteAdapterVersion(peerAdapter[0].version);
               arrayPair.setRemoteAdapterMoRef(new MoRefData(peerAdapter[0].adapter));
            } else {
               arrayPair.setRemoteAdapterVersion(AbrL10N.localize("sra.notInstalled"));
            }
            arrayPair.setStretchedStorageSupported((Boolean) pcResult.getProperty(storageAdapter,
                  STORAGE_ADAPTER.FEATURES_.STRETCHED_STORAGE_SUPPORT));
         } else {
            // With no adapter reference, both the adapter name and the local version show the
            // not-installed text, and the remote version and stretched-storage flag stay unset.
            arrayPair.setStorageAdapterName(AbrL10N.localize("sra.notInstalled"));
            arrayPair.setLocalAdapterVersion(AbrL10N.localize("sra.notInstalled"));
         }

         // Ping date and status are set only when a discovery status exists; the fault text is set
         // only when that status carries a fault.
         if (arrayDiscoveryStatus != null) {
            arrayPair.setLocalPingDate(arrayDiscoveryStatus.startTimestamp.getTime());
            arrayPair.setLocalPingStatus(AbrUtils.getArrayManagerPingStatus(arrayDiscoveryStatus));
            if (arrayDiscoveryStatus.fault != null) {
               arrayPair.setLocalPingFault(arrayDiscoveryStatus.fault.getLocalizedMessage());
            }
         }
      };
   }

   /**
    * Fetches four properties of the remote manager and returns a consumer that applies them, so
    * the caller can fill the pair only after the fetch completes.
    */
   protected Promise<Consumer<ArrayPairExtendedData>> getRemoteManagerInfoConsumer(
         ManagedObjectReference remoteManagerRef, String remoteArrayPairKey) {
      return PCUtil
            .retrieveProperties(_view, remoteManagerRef, new String[] { "name", "connectionSpec",
                  "arrayDiscoveryStatus", "arrayInfo" })
            .thenApply(pcResult -> {
               return arrayPairData -> {
                  String name = (String) pcResult.tryGetProperty(remoteManagerRef, "name");
                  // A missing remote name shows the same "- -" placeholder used when there is no
                  // remote manager at all.
                  if (name != null) {
                     arrayPairData.setRemoteArrayManagerName(name);
                  } else {
                     arrayPairData.setRemoteArrayManagerName(ARRAY_MANAGER_EMPTY_NAME);
                  }

                  AdapterConnectionSpec[] connectionSpec = (AdapterConnectionSpec[]) pcResult
                        .tryGetProperty(remoteManagerRef, "connectionSpec");
                  if (ArrayUtils.isNotEmpty(connectionSpec)) {
                     KeyValue[] address = connectionSpec[0].address;
                     if (ArrayUtils.isNotEmpty(address)) {
                        arrayPairData.setRemoteConnectionSpecAddress(address[0].value);
                     }
                  }

                  ArrayManager.ArrayDiscoveryStatus arrayDiscoveryStatus = (ArrayManager.ArrayDiscoveryStatus) pcResult
                        .tryGetProperty(remoteManagerRef, "arrayDiscoveryStatus");
                  if (arrayDiscoveryStatus != null) {
                     arrayPairData.setRemotePingDate(arrayDiscoveryStatus.startTimestamp.getTime());
                     arrayPairData
                           .setRemotePingStatus(AbrUtils.getArrayManagerPingStatus(arrayDiscoveryStatus));
                     if (arrayDiscoveryStatus.fault != null) {
                        arrayPairData.setRemotePingFault(arrayDiscoveryStatus.fault.getLocalizedMessage());
                     }
                  }

                  // Picks the arrayInfo whose key equals remoteArrayPairKey and uses its name, or
                  // its key if the name is null; with no match the key itself is used, and an
                  // empty or absent list leaves the remote pair name unchanged.
                  ArrayInfo[] arrayInfos = (ArrayInfo[]) pcResult.tryGetProperty(remoteManagerRef, "arrayInfo");
                  if (ArrayUtils.isNotEmpty(arrayInfos)) {
                     arrayPairData.setRemoteArrayPairName(
                           Arrays.stream(arrayInfos)
                                 .filter(arrayInfo -> remoteArrayPairKey.equals(arrayInfo.key))
                                 .map(arrayInfo -> arrayInfo.name != null ? arrayInfo.name : arrayInfo.key)
                                 .findFirst()
                                 .orElse(remoteArrayPairKey));
                  }
               };
            });
   }
}
