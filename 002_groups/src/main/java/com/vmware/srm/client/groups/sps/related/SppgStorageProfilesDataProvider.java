/*
 * Reads a protection group's state and both its local and peer storage profile protection info in
 * one property retrieval. It then picks one of the two info arrays based on the state and converts
 * each entry into a StorageProfileInfo, carrying the name and localized warning and error
 * messages. The result is returned as a promise of a DrDataList.
 */
package com.vmware.srm.client.groups.sps.related;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.groups.sps.data.StorageProfileInfo;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.infrastructure.utils.ProtectionGroupUtil;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.dr.replication.StorageProfileProtectionGroup;
import com.vmware.vim.constants.dr.replication.STORAGE_PROFILE_PROTECTION_GROUP;

import java.util.ArrayList;
import java.util.Arrays;

/**
 *  Fetches the list of storage profiles that are protected by the Storage Policy Protection Group.
 */
public class SppgStorageProfilesDataProvider
{
   /**
    * Both the local and the peer paths are fetched together, so the choice between them can be
    * made afterwards without a second round trip.
    */
   private static String[] SPPG_PROPERTIES = new String[] {
         "state",
         STORAGE_PROFILE_PROTECTION_GROUP.PROTECTION_INFO_.STORAGE_PROFILE_PROTECTION_INFO,
         STORAGE_PROFILE_PROTECTION_GROUP.PEER_.PROTECTION_INFO_
               .STORAGE_PROFILE_PROTECTION_INFO,
   };

   private final SrmServersView _view;

   public SppgStorageProfilesDataProvider(SrmServersView view)
   {
      this._view = view;
   }

   /**
    * Resolves to an empty list rather than null when the chosen info array is absent.
    */
   public Promise<DrDataList<StorageProfileInfo>> createResult(MoRefData groupRef)
   {
      Promise<PcResult> spResultPromise =
            PCUtil.retrieveProperties(_view, groupRef, SPPG_PROPERTIES);

      return spResultPromise.thenApply(spResult -> {
         // The state read here decides which of the two fetched info arrays is used.
         ProtectionGroup.State state = (ProtectionGroup.State) spResult.getProperty(groupRef, "state");
         StorageProfileProtectionGroup.StorageProfileInfo[] spInfos;
         // The protected site reads its own protection info, otherwise the peer's
         if (ProtectionGroupUtil.isProtectionGroupInProtectedSiteState(state))
         {
            spInfos =
                  (StorageProfileProtectionGroup.StorageProfileInfo[]) spResult.getProperty(groupRef,
                        STORAGE_PROFILE_PROTECTION_GROUP.PROTECTION_INFO_.STORAGE_PROFILE_PROTECTION_INFO);
         }
         else
         {
            spInfos =
                  (StorageProfileProtectionGroup.StorageProfileInfo[]) spResult.getProperty(groupRef,
                        STORAGE_PROFILE_PROTECTION_GROUP.PEER_.PROTECTION_INFO_.STORAGE_PROFILE_PROTECTION_INFO);
         }

         // A group without protection info of the chosen side yields an empty list instead of a
         // failure in the stream below.
         if (spInfos == null)
         {
            return DrDataList.empty();
         }

         // The three-argument collect builds a DrDataList directly, which lets the lambda return
         // the declared list type rather than a plain List.
         return Arrays.stream(spInfos)
               .<StorageProfileInfo> map(info -> new StorageProfileInfo(info))
               .collect(DrDataList::new, ArrayList::add, ArrayList::addAll);
      });
   }
}
