/* Stand-in for the vmodl bindings: the paired sites of a disaster-recovery server (read through the property collector). */
package com.vmware.vim.binding.dr.site;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;

public interface SiteManager extends ManagedObject {

   @managedObjectType("com.vmware.vim.binding.dr.site.RemoteSite")
   ManagedObjectReference[] getRemoteSiteList();
}
