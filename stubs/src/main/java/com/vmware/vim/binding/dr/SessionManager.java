/* Stand-in for the vmodl bindings: the sessions of a disaster-recovery server, also towards its paired site. */
package com.vmware.vim.binding.dr;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface SessionManager extends ManagedObject {

   void loginByToken(String locale, Future<UserSession> result);

   void logout(Future<Void> result);

   void getCurrentSession(Future<UserSession> result);

   void loginRemoteSiteByToken(ManagedObjectReference remoteSite, String locale, Future<Void> result);
}
