/*
 * Looks through the NIC list a guest reports for the entry whose device config id matches a given
 * device. It records that entry and how many entries come before it.
 */
package com.vmware.srm.client.plans.vms.settings.data;

import com.vmware.vim.binding.vim.vm.GuestInfo;
import com.vmware.vim.binding.vim.vm.GuestInfo.NicInfo;

import org.apache.commons.lang.ArrayUtils;

public class NicInfoData {
   private NicInfo _nicInfo;
   private int _nicIndex;

   public static NicInfoData createNicInfoData(GuestInfo guestInfo, int deviceId) {
      NicInfoData nicInfoData = new NicInfoData();

      /*
       * Extract the NicInfo object for the relevant device id
       * and count the NICs listed before it
       */
      nicInfoData._nicIndex = 0;
      // ArrayUtils.isEmpty is true for a null or zero-length array, so either case returns index 0
      // with a null NicInfo.
      if (ArrayUtils.isEmpty(guestInfo.net)) {
         return nicInfoData;
      }
      for (NicInfo nicInfo : guestInfo.net) {
         if (nicInfo.deviceConfigId == deviceId) {
            nicInfoData._nicInfo = nicInfo;
            break;
         }
         // Only entries before the match are counted. If nothing matches, the loop runs to the
         // end, leaving the index at the array length and NicInfo null. For example, three
         // non-matching NICs give index 3.
         nicInfoData._nicIndex++;
      }

      return nicInfoData;
   }

   public NicInfo getNicInfo() {
      return _nicInfo;
   }

   public void setNicInfo(NicInfo nicInfo) {
      this._nicInfo = nicInfo;
   }

   public int getNicIndex() {
      return _nicIndex;
   }

   public void setNicIndex(int nicIndex) {
      this._nicIndex = nicIndex;
   }
}
