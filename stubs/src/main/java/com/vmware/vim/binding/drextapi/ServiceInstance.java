/* Stand-in for the vmodl bindings: the root object of the public API of a disaster-recovery server. */
package com.vmware.vim.binding.drextapi;

import com.vmware.vim.binding.drextapi.fault.AlreadyLoggedInFault;
import com.vmware.vim.binding.drextapi.fault.ConnectionDownFault;
import com.vmware.vim.binding.drextapi.fault.ConnectionLimitReached;
import com.vmware.vim.binding.drextapi.fault.RemoteSiteNotEnabled;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface ServiceInstance extends ManagedObject {

   ServiceInstanceContent getContent();

   ServiceInstanceContent retrieveContent();

   void login(String username, String password, String locale);

   void loginByToken(String token, String locale) throws AlreadyLoggedInFault, ConnectionDownFault,
         ConnectionLimitReached, RemoteSiteNotEnabled;

   void loginRemoteSiteByToken(String token, String locale) throws AlreadyLoggedInFault, ConnectionDownFault,
         ConnectionLimitReached, RemoteSiteNotEnabled;

   void logout();

   void logout(Future<Void> result);

   LocalSiteInfo getLocalSiteInfo();

   LicenseInfo getLicenseInfo();

   RemoteSite getPairedSite() throws RemoteSiteNotEnabled;
}
