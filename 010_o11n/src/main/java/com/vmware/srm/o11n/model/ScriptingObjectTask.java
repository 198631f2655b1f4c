/*
 * Wraps a managed-object task and reports its state to workflows as the string running, success or
 * error. getState reads the hooks isComplete and then hasFailures. Here those hooks and
 * getErrorMessage throw UnsupportedOperationException, so a subclass must override them. setTask
 * must be called before getState.
 */
package com.vmware.srm.o11n.model;

import com.vmware.o11n.plugin.sdk.annotation.VsoFinder;
import com.vmware.o11n.plugin.sdk.annotation.VsoMethod;
import com.vmware.o11n.plugin.sdk.annotation.VsoObject;
import com.vmware.srm.o11n.exception.ExceptionsDecorator;
import com.vmware.vim.binding.vmodl.ManagedObject;

@VsoFinder(name = ScriptingObjectTask.TYPE, image = "images/default-16x16.png", idAccessor = "getId()")
@VsoObject(description = "Represents Scripting Object Task")
public class ScriptingObjectTask<T extends ManagedObject> extends ScriptingObject {

   public static final String TYPE = "ScriptingObjectTask";

   public enum State {
      running, success, error
   }

   protected T task;

   public void setTask(T task) {
      this.task = task;
   }

   /**
    * Failures are checked only after the task is complete. For example, complete=true and
    * failures=false gives "success", while complete=false gives "running" without consulting
    * hasFailures. A null from either hook raises IllegalStateException rather than being read as
    * false.
    */
   @VsoMethod
   public String getState() {
      if (task == null) {
         throw ExceptionsDecorator.getRuntimeException("Task not set");
      }
      Boolean isComplete = isComplete();
      if (isComplete == null) {
         throw new IllegalStateException("isComplete is null");
      }
      if (!isComplete) {
         return State.running.toString();
      }
      Boolean hasFailures = hasFailures();
      if (hasFailures == null) {
         throw new IllegalStateException("hasFailures is null");
      }
      if (hasFailures) {
         return State.error.toString();
      }
      return State.success.toString();
   }

   @VsoMethod
   public String getErrorMessage() {
      throw new UnsupportedOperationException();
   }

   protected Boolean isComplete() {
      throw new UnsupportedOperationException();
   }

   protected Boolean hasFailures() {
      throw new UnsupportedOperationException();
   }
}
