/*
 * Extends the deployment-aware scripting object with an SRM id and with helpers that block on a
 * task that runs on the deployment's local SRM server. The helpers then pass the task's result to
 * the exception decorator.
 */
package com.vmware.srm.o11n.model;

import com.vmware.srm.o11n.connection.IServer;
import com.vmware.srm.o11n.exception.ExceptionsDecorator;
import com.vmware.srm.o11n.util.Util;
import com.vmware.vim.binding.drextapi.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.function.Function;

/**
 * Scripting Object that has an Srm Id.
 */
public class SrmScriptingObject extends ScriptingObjectExt {

   private String srmId;

   public String getSrmId() {
      return srmId;
   }

   public void setSrmId(String srmId) {
      this.srmId = srmId;
   }

   /**
    * Wait for a task on a server to finish. It also throws an exception if the task fails.
    */
   protected void processTask(ManagedObjectReference taskMor) {
      processTask(taskMor, Task.class, Task::isComplete, task -> new TaskInfo[] {task.getTaskInfo()});
   }

   /**
    * Creates a stub of the given type for the task reference on the local SRM server and polls it
    * through Util.waitOnTask with the isComplete function. It then hands the TaskInfo array
    * produced by getResult to ExceptionsDecorator. The one-argument overload uses the plain Task
    * type and wraps its single TaskInfo in an array.
    */
   protected <T extends ManagedObject> void processTask(ManagedObjectReference taskMor, Class<T> clazz, Function<T, Boolean> isComplete, Function<T, TaskInfo[]> getResult) {
      IServer server = getLocalSrmServer();
      T groupTask = server.createStub(clazz, taskMor);
      Util.waitOnTask(groupTask, isComplete);
      TaskInfo[] taskInfoArray = getResult.apply(groupTask);
      ExceptionsDecorator.throwRuntimeExceptionIfNeeded(taskInfoArray);
   }
}
