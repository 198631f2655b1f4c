/*
 * Wraps one answer as either a result or a fault; the private constructor leaves create and fault
 * as the only ways in, and each sets one field. NON_NULL drops the null field from the JSON, so
 * create(null) is written as {}.
 */
package com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrFault;

/**
 * The envelope of every answer: {"data": result} or {"error": fault}.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DrResponseImpl {

   private DrData _data;
   private DrFault _error;

   private DrResponseImpl() {
   }

   public static DrResponseImpl create(DrData result) {
      DrResponseImpl response = new DrResponseImpl();
      response._data = result;
      return response;
   }

   public static DrResponseImpl fault(DrFault error) {
      DrResponseImpl response = new DrResponseImpl();
      response._error = error;
      return response;
   }

   public DrData getData() {
      return _data;
   }

   public DrFault getError() {
      return _error;
   }
}
