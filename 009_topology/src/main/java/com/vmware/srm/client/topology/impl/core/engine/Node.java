package com.vmware.srm.client.topology.impl.core.engine;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.utilities.Disposable;

import java.util.Set;

/**
 * Represents a node in a network/graph. Defines methods for handling its own
 * lifecycle, discovering its neighbours and handling neighbours' additions,
 * removals and updates to ensure data is up to date.
 */
public interface Node<T extends Context> extends Disposable {

    void added(T context);
    void update(Node<T> suggested, T context);
    
    /**
     * Returned nodes may be fresh instances. One equal to a known node is passed to that node's
     * update() and then disposed.
     */
    Promise<Set<? extends Node<T>>> discoverNeighbours(final T context);
    void neighbourAdded(Node<T> neighbour, T context);
    void neighbourRemoved(Node<T> neighbour, T context);
    void neighbourUpdated(Node<T> neighbour, T context);
    
    void removed();
    
    /**
     * Nodes are keys in hash sets and maps, so equality must identify the same topology element
     * across discoveries.
     */
    @Override
    boolean equals(Object obj);
    @Override
    int hashCode();
    @Override
    String toString();
}
