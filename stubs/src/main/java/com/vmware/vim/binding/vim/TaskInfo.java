/* Stand-in for the vmodl bindings: the state of a task and, once it has ended, its result or fault. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.MethodFault;

/**
 * This stub keeps five fields, while the public vSphere TaskInfo also has others, such as entity,
 * name, cancelled, and the queue, start and complete times.
 */
public class TaskInfo extends DataObjectImpl {

   public enum State {
      queued, running, success, error
   }

   private State state;
   public MethodFault error;
   public Object result;
   private String key;
   private Integer progress;

   public State getState() {
      return state;
   }

   public void setState(State state) {
      this.state = state;
   }

   public MethodFault getError() {
      return error;
   }

   public void setError(MethodFault error) {
      this.error = error;
   }

   public Object getResult() {
      return result;
   }

   public void setResult(Object result) {
      this.result = result;
   }

   public String getKey() {
      return key;
   }

   public void setKey(String key) {
      this.key = key;
   }

   public Integer getProgress() {
      return progress;
   }

   public void setProgress(Integer progress) {
      this.progress = progress;
   }
}
