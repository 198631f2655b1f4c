/*
 * An immutable outcome, built only through the two factories: fromResult marks success with a null
 * error, and fromException marks failure with a null result. A success may itself carry null, so
 * isSuccessful, not a null check, tells the two apart.
 */
package com.vmware.dr.ui.tools.reactive;

/**
 * The outcome of a promise: a result or an error.
 */
public final class PromiseResult<T> {

   private final boolean _successful;
   private final T _result;
   private final Exception _error;

   private PromiseResult(boolean successful, T result, Exception error) {
      _successful = successful;
      _result = result;
      _error = error;
   }

   public static <T> PromiseResult<T> fromResult(T result) {
      return new PromiseResult<>(true, result, null);
   }

   public static <T> PromiseResult<T> fromException(Exception error) {
      return new PromiseResult<>(false, null, error);
   }

   public boolean isSuccessful() {
      return _successful;
   }

   public T getResult() {
      return _result;
   }

   public Exception getError() {
      return _error;
   }
}
