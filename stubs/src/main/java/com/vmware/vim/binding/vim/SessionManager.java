/* Stand-in for the vmodl bindings: the sessions of a VC server. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface SessionManager extends ManagedObject {

   UserSession loginByToken(String locale);

   void loginByToken(String locale, Future<UserSession> result);

   void logout();

   void logout(Future<Void> result);

   void getCurrentSession(Future<UserSession> result);
}
