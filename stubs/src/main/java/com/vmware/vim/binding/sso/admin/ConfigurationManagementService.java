/* Stand-in for the vmodl bindings: the token settings and relying parties of an SSO domain. */
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface ConfigurationManagementService extends ManagedObject {

   void getClockTolerance(Future<Long> result);

   void getIssuersCertificates(Future<String[]> result);

   void addRelyingParty(RelyingParty relyingParty, Future<Void> result);

   void deleteRelyingParty(String name, Future<Void> result);
}
