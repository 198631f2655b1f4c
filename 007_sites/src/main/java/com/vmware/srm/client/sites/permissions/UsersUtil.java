/*
 * Looks up users and groups in one directory domain on the vCenter server that the domain's
 * reference points to, and returns them as a sorted data list. getUsersData finds the server and
 * reads its service content to reach the user directory. It then runs a directory search whose
 * result arrives through a callback future, and turns each hit into a UsersGroupsData kept in a
 * TreeSet, so output order and duplicate removal follow that class's case-insensitive principal
 * comparison.
 */
package com.vmware.srm.client.sites.permissions;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.sites.permissions.data.DomainData;
import com.vmware.srm.client.sites.permissions.data.UsersGroupsData;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.view.vc.VcServer;
import com.vmware.srm.client.topology.client.vmomi.vc.VcService;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.UserDirectory;
import com.vmware.vim.binding.vim.UserSearchResult;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Set;
import java.util.TreeSet;

class UsersUtil {

   /**
    * Get users data.
    *
    * @param domainData
    *           Domain.
    * @param searchString
    *           Search string.
    * @param context
    *           Usual.
    * @return Promise of users data.
    */
   static Promise<? extends DrData> getUsersData(DomainData domainData,
      String searchString, SrmRequestContext context) {
      // The request context's view must be a SrmServersView, or the cast throws; the server is
      // chosen by the GUID held in the domain's reference.
      Promise<VcServer> vcPromise = ((SrmServersView)context.view()).getVcBy(domainData.getDomain().getServerGuid());
      Promise<ManagedObjectReference> authManagerRefPromise = vcPromise.thenCompose(
         vcServer -> ((VcService)vcServer.service()).getContent())
            .thenApply(ServiceInstanceContent::getAuthorizationManager);

      // Combining with vcPromise means the search body runs only after both the server and the
      // authorization manager reference have resolved.
      return authManagerRefPromise.thenCombineCompose(vcPromise, (authManager, vc) -> {
         final VcService service = (VcService)vc.service();

         return service.getContent().thenCompose(vcContent -> {
            final ManagedObjectReference userDirectoryMoRef = vcContent.userDirectory;
            final UserDirectory userDirectory =
               (UserDirectory)service.createStub(userDirectoryMoRef);
            final FuturePromise<UserSearchResult[]> usersFuturePromise = new FuturePromise<>();

            // Searches the domain for the string with no group or user membership filter and
            // without exact matching, asking for both users and groups; the hits arrive in the
            // future.
            userDirectory.retrieveUserGroups(domainData.getDomainName(), searchString,
               null, null,
               false, true, true, usersFuturePromise);

            return usersFuturePromise.thenApply(users -> {
               // A null array from the search becomes an empty list, since iterating it would
               // throw.
               if (users == null) {
                  return DrDataList.empty();
               }

               // Principals that differ only in case, such as "Admins" and "admins", compare
               // equal, so only the first one added is kept.
               final Set<UsersGroupsData> usersResult = new TreeSet<>();

               for (UserSearchResult user : users) {
                  usersResult.add(new UsersGroupsData(user.getPrincipal(), user.getFullName(),
                     user.isGroup()));
               }

               return new DrDataList(usersResult);
            });
         });
      });
   }
}
