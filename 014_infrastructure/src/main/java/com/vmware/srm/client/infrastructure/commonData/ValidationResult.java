/*
 * Mutable bean; a fresh instance reports false, with no error and no entity, until the setters
 * run.
 */
package com.vmware.srm.client.infrastructure.commonData;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrFault;

/** Result of a validation: passed or not, with the error and the entity checked. */
public class ValidationResult implements DrData {

   /**
    * Primitive, so an instance whose result was never set reads as a failed validation.
    */
   private boolean _result;
   private DrFault _error;
   private MoRefData _entity;

   public boolean getResult() {
      return _result;
   }

   public void setResult(boolean result) {
      _result = result;
   }

   public DrFault getError() {
      return _error;
   }

   public void setError(DrFault error) {
      _error = error;
   }

   public MoRefData getEntity() {
      return _entity;
   }

   public void setEntity(MoRefData entity) {
      _entity = entity;
   }
}
