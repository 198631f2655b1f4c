package com.vmware.dr.ui.tools.reactive;

/**
 * The link between a publisher and one subscriber; cancel stops the delivery.
 */
public interface Subscription<T> {

   Publisher<T> getPublisher();

   Subscriber<? super T> getSubscriber();

   void cancel();
}
