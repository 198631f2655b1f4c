/* Stand-in for the vmodl bindings: the root object of a VC server. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;
import java.util.Calendar;

public interface ServiceInstance extends ManagedObject {

   ServiceInstanceContent retrieveContent();

   void retrieveContent(Future<ServiceInstanceContent> result);

   ServiceInstanceContent getContent();

   void getContent(Future<ServiceInstanceContent> result);

   Calendar currentTime();

   void currentTime(Future<Calendar> result);
}
