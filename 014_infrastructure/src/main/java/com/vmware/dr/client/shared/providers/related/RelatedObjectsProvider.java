package com.vmware.dr.client.shared.providers.related;

import com.vmware.dr.ui.tools.reactive.Promise;

import java.util.Collection;

/**
 * Supplies the objects related to a source object (a site, a plan, a folder ...).
 *
 * @param <S> type of the source object
 * @param <T> type of the related objects
 */
public interface RelatedObjectsProvider<S, T> {
   Promise<? extends Collection<T>> getRelatedObjects(S source);
}
