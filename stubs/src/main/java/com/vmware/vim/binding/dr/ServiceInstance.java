/* Stand-in for the vmodl bindings: the root object of a disaster-recovery server. */
package com.vmware.vim.binding.dr;

import com.vmware.vim.vmomi.core.Future;

import java.util.Calendar;

public interface ServiceInstance extends ManagedEntity {

   ServiceInstanceContent getContent();

   void retrieveContent(Future<ServiceInstanceContent> result);

   void currentTime(Future<Calendar> result);

   void updateSiteName(String name, Future<Void> result);
}
