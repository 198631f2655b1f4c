package com.vmware.srm.client.infrastructure.exceptions;

/**
 * A result together with the error of the parts that could not be computed.
 *
 * @param <R> the result type
 * @param <E> the error type; the error may be null
 */
public class PartialResult<R, E extends Exception> {

   public final R result;
   public final E error;

   private PartialResult(R result, E error) {
      this.result = result;
      this.error = error;
   }

   public static <R, E extends Exception> PartialResult<R, E> newPartialResult(R result, E error) {
      return new PartialResult<>(result, error);
   }
}
