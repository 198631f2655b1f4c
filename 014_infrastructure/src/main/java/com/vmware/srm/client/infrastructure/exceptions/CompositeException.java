package com.vmware.srm.client.infrastructure.exceptions;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Several errors as one; the message joins their messages. It may hold no error at all.
 */
public class CompositeException extends Exception {

   private static final long serialVersionUID = 1L;

   private final Exception[] _errors;

   public CompositeException(Exception[] errors) {
      super(Arrays.stream(errors).map(Exception::getLocalizedMessage)
            .collect(Collectors.joining("; ")));
      _errors = errors.clone();
      if (errors.length > 0) {
         initCause(errors[0]);
      }
   }

   public Exception[] getErrors() {
      return _errors.clone();
   }
}
