/*
 * Wraps a DiscoverDevicesTask so the scripting task base can poll it: completion and failure are
 * read straight from the wrapped task, and getErrorMessage joins every failure into one text.
 */
package com.vmware.srm.o11n.model;

import com.vmware.vim.binding.drextapi.DiscoverDevicesTask;

public class DiscoverReplicatedDevicesTask extends ScriptingObjectTask<DiscoverDevicesTask> {

   public DiscoverReplicatedDevicesTask() {
      super();
   }

   @Override
   public String getErrorMessage() {
      DiscoverDevicesTask.DiscoverDevicesFailure[] failures = task.getFailures();
      StringBuilder strBuilder = new StringBuilder();
      // Each failure adds "name:\n" followed by the fault text and a newline; for example, two
      // failures give four lines.
      for (DiscoverDevicesTask.DiscoverDevicesFailure failure: failures) {
         String name = failure.name;
         Throwable fault = failure.fault;

         strBuilder.append(name);
         strBuilder.append(":\n");
         strBuilder.append(fault.toString());
         strBuilder.append("\n");
      }
      return strBuilder.toString();
   }

   @Override
   protected Boolean isComplete() {
      return task.isComplete();
   }

   @Override
   protected Boolean hasFailures() {
      // Any non-null failures array counts as failed, even when it is empty.
      return task.getFailures() != null;
   }
}
