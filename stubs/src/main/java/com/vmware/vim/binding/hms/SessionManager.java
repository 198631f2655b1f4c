/* Stand-in for the vmodl bindings: the sessions of a replication server, also towards its paired servers. */
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface SessionManager extends ManagedObject {

   void login(String userName, String password, String locale, Future<UserSession> result);

   void logout(Future<Void> result);

   void checkCurrentSessionHealth(Future<Void> result);

   void getCurrentSession(Future<UserSession> result);

   void loginHmsServerByToken(ManagedObjectReference hmsServer, String tokenXml, String locale, Future<UserSession> result);
}
