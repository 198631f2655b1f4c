/*
 * Holds a managed task's reference, its state and its result or fault in mutable fields behind
 * plain accessors; nothing here ties the state to which of result or error is set.
 */
package com.vmware.srm.client.infrastructure.tasks.data;

import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrFault;

/** State of a managed task with its result or error once it ended. */
public class ManagedTaskData implements DrData {

   /**
    * Clients see these constant names as text: the dispatcher test compares the state against
    * "running" and "success", so renaming a constant changes the answer.
    */
   public enum State {
      running,
      success,
      error
   }

   private MoRefData _task;
   private State _state;
   private DrData _result;
   private DrFault _error;

   public MoRefData getTask() {
      return _task;
   }

   public void setTask(MoRefData task) {
      _task = task;
   }

   public State getState() {
      return _state;
   }

   public void setState(State state) {
      _state = state;
   }

   public DrData getResult() {
      return _result;
   }

   public void setResult(DrData result) {
      _result = result;
   }

   public DrFault getError() {
      return _error;
   }

   public void setError(DrFault error) {
      _error = error;
   }
}
