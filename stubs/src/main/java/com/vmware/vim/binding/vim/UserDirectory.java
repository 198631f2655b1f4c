/* Stand-in for the vmodl bindings: the users and groups a VC server knows. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface UserDirectory extends ManagedObject {

   void getDomainList(Future<String[]> result);

   /** Users and groups of the domain whose name or full name contains (or, exactly, is) the search string. */
   void retrieveUserGroups(String domain, String searchStr, String belongsToGroup, String belongsToUser,
         boolean exactMatch, boolean findUsers, boolean findGroups, Future<UserSearchResult[]> result);
}
