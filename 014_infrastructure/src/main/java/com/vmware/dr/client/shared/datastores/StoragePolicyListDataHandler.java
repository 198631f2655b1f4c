/*
 * Lists the requirement storage policies of one vCenter through its storage policy service. handle
 * picks the vCenter by the server GUID of the input and maps each returned profile to an item with
 * its unique id and name. getProfiles makes two calls on the profile manager: it first queries the
 * ids of storage requirement profiles, then fetches the full profiles for those ids.
 */
package com.vmware.dr.client.shared.datastores;

import com.vmware.dr.client.shared.datastores.data.StoragePolicyListItemData;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.vc.VcServersView;
import com.vmware.srm.client.topology.client.vmomi.pbm.SpbmService;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.pbm.profile.ResourceTypeEnum;

import java.util.Arrays;

import org.apache.commons.lang.ArrayUtils;

/**
 * Storage requirement policies of the vCenter that owns the input reference (its root folder or
 * service instance).
 */
@DrInputType(MoRefData.class)
public class StoragePolicyListDataHandler implements SrmRequestHandler {
   @Override
   public Promise<DrDataList<StoragePolicyListItemData>> handle(DrData input,
         SrmRequestContext context) {
      VcServersView view = context.view();
      return view.getVcBy(((MoRefData) input).getServerGuid())
            .thenCompose(vc -> getProfiles(vc.spbmService()))
            .thenApply(profiles -> {
               DrDataList<StoragePolicyListItemData> result = new DrDataList<>();
               // The output keeps the order of the profiles returned by retrieveContent.
               Arrays.stream(profiles).forEach(profile -> {
                  StoragePolicyListItemData item = new StoragePolicyListItemData();
                  item.setStoragePolicyId(profile.getProfileId().getUniqueId());
                  item.setName(profile.getName());
                  result.add(item);
               });
               return result;
            });
   }

   private static Promise<Profile[]> getProfiles(SpbmService spbm) {
      return spbm.getContent().thenCompose(content -> {
         // The profile manager reference comes from the service content, so the stub can only be
         // built after getContent completes.
         ProfileManager manager = spbm.createStub(content.getProfileManager());
         FuturePromise<ProfileId[]> ids = new FuturePromise<>();
         // The resource type and the category are passed as enum names, so the query matches
         // storage profiles in the requirement category only.
         manager.queryProfile(new ResourceType(ResourceTypeEnum.STORAGE.name()),
               CapabilityBasedProfile.ProfileCategoryEnum.REQUIREMENT.name(), ids);
         return ids.thenCompose(profileIds -> {
            // A null or empty id list gives an empty array without a second call to the server.
            if (ArrayUtils.isEmpty(profileIds)) {
               return Promises.resolve(new Profile[0]);
            }
            FuturePromise<Profile[]> profiles = new FuturePromise<>();
            // The FuturePromise is handed to the stub as its result callback and then returned, so
            // the chain completes when the server answers.
            manager.retrieveContent(profileIds, profiles);
            return profiles;
         });
      });
   }
}
