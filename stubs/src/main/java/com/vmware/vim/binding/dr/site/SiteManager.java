/* Stand-in for the vmodl bindings: the paired sites of a disaster-recovery server. */
package com.vmware.vim.binding.dr.site;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;
import com.vmware.vim.vmomi.core.Future;

public interface SiteManager extends ManagedObject {

   @managedObjectType("com.vmware.vim.binding.dr.site.RemoteSite")
   ManagedObjectReference[] getRemoteSiteList();

   void getLocalConnectionSpec(Future<ConnectionSpec> result);
}
