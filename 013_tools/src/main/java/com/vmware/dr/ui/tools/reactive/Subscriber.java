package com.vmware.dr.ui.tools.reactive;

/**
 * Receives a publisher's items one at a time, then either onComplete or onError, once.
 */
public interface Subscriber<T> {

   void onNext(T item);

   void onError(Exception error);

   void onComplete();
}
