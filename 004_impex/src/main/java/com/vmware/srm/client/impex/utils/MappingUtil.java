/*
 * Reaches mapping-related server objects asynchronously: the IP subnet mapper of the recovery
 * manager, and storage policy profiles from the SPBM profile manager. It also finds a profile id
 * by name among fetched profiles. Each remote step passes a FuturePromise as the callback of a
 * server call and chains the next call with thenApply or thenCompose.
 */
package com.vmware.srm.client.impex.utils;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.srm.client.topology.client.vmomi.pbm.SpbmService;
import com.vmware.vim.binding.dr.IpSubnetMapper;
import com.vmware.vim.binding.dr.ServiceInstanceContent;
import com.vmware.vim.binding.dr.recovery.RecoveryManager;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.pbm.profile.ResourceTypeEnum;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;

public class MappingUtil {

   /**
    * Makes two calls in order. A recovery manager stub is built from localContent, and its
    * getIpSubnetMapper reference is turned into a stub when the promise completes.
    */
   public static Promise<IpSubnetMapper> getIpSubnetMapper(SrmService service, ServiceInstanceContent localContent) {
      RecoveryManager recoveryManager = (RecoveryManager) service.createStub(localContent.getRecoveryManager());

      FuturePromise<ManagedObjectReference> mapperFP = new FuturePromise<>();
      recoveryManager.getIpSubnetMapper(mapperFP);

      return mapperFP.thenApply(service::createStub);
   }

   /**
    * Returns the unique id of the first profile whose name equals name exactly. It returns null
    * when either argument is null or when no profile matches.
    */
   public static String getProfileId(Profile[] profiles, String name) {
      if (profiles == null || name == null) {
         return null;
      }
      
      return Arrays.stream(profiles)
               .filter(profile -> profile.getName().equals(name))
               .findFirst()
               .map(profile -> profile.getProfileId().getUniqueId())
               .orElse(null);
   }

   /**
    * A null service resolves to a null array rather than failing. Otherwise three steps run in
    * turn, each waiting for the one before: the profile manager stub is fetched, the ids of
    * storage requirement profiles are queried, and the full content of those profiles is
    * retrieved.
    */
   public static Promise<Profile[]> getProfiles(SpbmService spbmService) {
      if (spbmService == null) {
         return Promises.resolve(null);
      }

      return getProfileManager(spbmService).thenCompose(profileManager -> {
         ResourceType resource = new ResourceType(ResourceTypeEnum.STORAGE.name());
         String category = CapabilityBasedProfile.ProfileCategoryEnum.REQUIREMENT.name();

         FuturePromise<ProfileId[]> profileIdsPromise = new FuturePromise<>();
         profileManager.queryProfile(resource, category, profileIdsPromise);
         return profileIdsPromise.thenCompose(profileIds -> {

            FuturePromise<Profile[]> profilesPromise = new FuturePromise<>();
            profileManager.retrieveContent(profileIds, profilesPromise);

            return profilesPromise;
         });
      });
   }

   private static Promise<ProfileManager> getProfileManager(SpbmService spbmService) {
      return spbmService.getContent().thenApply(content -> (ProfileManager) spbmService.createStub(content.getProfileManager()));
   }
}
