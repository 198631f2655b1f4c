package com.vmware.dr.ui.tools.reactive;

/**
 * A source of items that subscribers receive: a {@link Promise} (one item or a failure) or a
 * {@link Stream} (any number of items, then completion or a failure).
 */
public interface Publisher<T> {

   Subscription<T> subscribe(Subscriber<? super T> subscriber);
}
