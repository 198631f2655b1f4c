/* Stand-in for the vmodl bindings: the sessions of an inventory service. */
package com.vmware.vim.binding.dataservice.authentication;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface SessionManager extends ManagedObject {

   void loginBySamlToken(Future<Void> result);

   void logout(Future<Boolean> result);
}
