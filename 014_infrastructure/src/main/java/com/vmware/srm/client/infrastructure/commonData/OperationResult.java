/*
 * Mutable bean whose fields are all null until set. The two-argument constructor fills only entity
 * and task, and result and error are set later through the setters.
 */
package com.vmware.srm.client.infrastructure.commonData;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrFault;

/**
 * Result of a change: the changed entity, the task that tracks it, a result or an error.
 */
public class OperationResult implements DrData {

   private MoRefData _entity;
   private MoRefData _task;
   private DrData _result;
   /**
    * _result and _error are independent fields, so a reader checks each one rather than inferring
    * one from the other.
    */
   private DrFault _error;

   public OperationResult() {
   }

   public OperationResult(MoRefData entity, MoRefData task) {
      _entity = entity;
      _task = task;
   }

   public MoRefData getEntity() {
      return _entity;
   }

   public void setEntity(MoRefData entity) {
      _entity = entity;
   }

   public MoRefData getTask() {
      return _task;
   }

   public void setTask(MoRefData task) {
      _task = task;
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
