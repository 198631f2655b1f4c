/* Stand-in for the vmodl bindings: a replication group of the replication server. */
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface Group extends ManagedObject {

   public enum Status {
      OK,
      configuring,
      error,
      fullSync,
      initialFullSync,
      moving,
      notActive,
      paused,
      sync,
      unknown,
      recovered,
      recovering
   }

   void getName(Future<String> result);

   void getStatus(Future<Status> result);
}
