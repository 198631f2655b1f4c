package com.vmware.srm.client.groups.util;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.utils.ProtectionGroupUtil;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.dr.replication.StorageProfileProtectionGroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.constants.dr.replication.STORAGE_PROFILE_PROTECTION_GROUP;

import org.apache.commons.lang.ArrayUtils;

/**
 * Util class for SPPG model.
 *
 */
public class StorageProfileUtils {

   /**
    * Lets the single lookup loop in getNameByKey serve both storage profile and consistency group
    * infos, which expose key and name as separate fields.
    */
   private interface NameGetterByKeyFromInfo<T> {
      String getKey(T info);

      String getName(T info);
   }

   private static class SpNameGetterByKeyFromInfo
         implements NameGetterByKeyFromInfo<StorageProfileProtectionGroup.StorageProfileInfo> {
      @Override
      public String getKey(StorageProfileProtectionGroup.StorageProfileInfo spInfo) {
         return spInfo.key;
      }

      @Override
      public String getName(StorageProfileProtectionGroup.StorageProfileInfo spInfo) {
         return spInfo.name;
      }
   }

   private static class CgNameGetterByKeyFromInfo
         implements NameGetterByKeyFromInfo<StorageProfileProtectionGroup.ConsistencyGroupInfo> {
      @Override
      public String getKey(StorageProfileProtectionGroup.ConsistencyGroupInfo cgInfo) {
         return cgInfo.key;
      }

      @Override
      public String getName(StorageProfileProtectionGroup.ConsistencyGroupInfo cgInfo) {
         return cgInfo.name;
      }
   }

   /**
    * Returns storage profile name by id. If storage profile is not found, then
    * id is returned.
    *
    * @param key
    *           key of collection
    * @param infos
    *           collection of all available storage profile infos
    * @return Storage profile name by id. If storage profile name is not found
    *         by its id, then id is returned
    */
   public static String getSpNameFromInfos(String key, StorageProfileProtectionGroup.StorageProfileInfo[] infos) {
      SpNameGetterByKeyFromInfo spGetter = new SpNameGetterByKeyFromInfo();
      return getNameByKey(key, infos, spGetter);
   }

   /**
    * Returns consistency group name by id. If consistency group name is not
    * found by id, then id is returned.
    *
    * @param key
    *           key of collection
    * @param infos
    *           collection of consistency group infos
    * @return Consistency group name by id. If its name is not found by its id,
    *         then id is returned
    */
   public static String getCgNameFromInfos(String key, StorageProfileProtectionGroup.ConsistencyGroupInfo[] infos) {
      CgNameGetterByKeyFromInfo cgGetter = new CgNameGetterByKeyFromInfo();
      return getNameByKey(key, infos, cgGetter);
   }

   /**
    * Returns name by id. If name is not found, then id is returned.
    *
    * @param key
    *           key of collection
    * @param infos
    *           collection of all available infos, derived from generic
    * @param nameGetter
    *           extracts key and name from an info
    * @return Name by id. If name is not found by its id, then id is returned
    */
   private static <T> String getNameByKey(String key, T[] infos,
                                          NameGetterByKeyFromInfo<T> nameGetter) {
      // The key is the fallback result. An unknown key, or a null or empty infos array, gives back
      // the key itself.
      String result = key;

      if (ArrayUtils.isEmpty(infos)) {
         return result;
      }

      for (T info : infos) {
         // The first info whose key matches wins. Each info's key must be non-null, since equals
         // is called on it. A null key argument matches nothing and is returned as is.
         if (nameGetter.getKey(info).equals(key)) {
            result = nameGetter.getName(info);
            break;
         }
      }

      return result;
   }

   /**
    * Returns the Sppg from recovery site.
    *
    * @param view
    *           Servers view given by context
    * @param groupMoRef
    *           group MoRef
    * @return Sppg from recovery site.
    */
   public static Promise<StorageProfileProtectionGroup> getRecoverySiteSppg(SrmServersView view, MoRefData groupMoRef) {

      return PCUtil.retrieveProperties(view, groupMoRef,
                                       new String[] { "state", STORAGE_PROFILE_PROTECTION_GROUP.PEER_.GROUP })
         .thenCompose(pcResult -> {

            // Both properties come from one retrieveProperties call and are read from the same
            // result, so they describe the same moment.
            ProtectionGroup.State state = (ProtectionGroup.State) pcResult.getProperty(groupMoRef, "state");
            ManagedObjectReference peerGroup = (ManagedObjectReference) pcResult.getProperty(groupMoRef,
                  STORAGE_PROFILE_PROTECTION_GROUP.PEER_.GROUP);

            // A group in protected-site state is on the protected site, so its peer is the
            // recovery-site group. In any other state the given group is taken as the
            // recovery-site one.
            ManagedObjectReference recoverySiteGroup = ProtectionGroupUtil.isProtectionGroupInProtectedSiteState(state) ?
                  peerGroup : groupMoRef;
            // The stub must come from the SRM service that owns recoverySiteGroup. That may be the
            // peer's server rather than the one holding groupMoRef.
            return TopologyUtil.getSrmService(view, recoverySiteGroup, false).thenApply((srmService) -> {
               return (StorageProfileProtectionGroup) srmService.createStub(recoverySiteGroup);
            });
         });
   }

}
