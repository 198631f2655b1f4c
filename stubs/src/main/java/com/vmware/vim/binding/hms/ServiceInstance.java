/* Stand-in for the vmodl bindings: the root object of a replication server. */
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;
import java.util.Calendar;

public interface ServiceInstance extends ManagedObject {

   void getContent(Future<ServiceInstanceContent> result);

   void currentTime(Future<Calendar> result);
}
