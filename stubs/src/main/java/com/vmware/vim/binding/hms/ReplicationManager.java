/* Stand-in for the vmodl bindings: the replications (groups) a replication server keeps. */
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface ReplicationManager extends ManagedObject {

   void getGroups(Future<ManagedObjectReference[]> result);
}
