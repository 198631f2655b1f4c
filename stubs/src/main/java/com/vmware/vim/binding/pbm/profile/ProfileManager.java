/* Stand-in for the vmodl bindings: the storage policies of a storage policy server. */
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface ProfileManager extends ManagedObject {

   void queryProfile(ResourceType resourceType, String profileCategory, Future<ProfileId[]> result);

   void retrieveContent(ProfileId[] profileIds, Future<Profile[]> result);
}
