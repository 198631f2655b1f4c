/*
 * Lazily walks a graph breadth-first from a set of roots, reading adjacency from a map of node to
 * neighbour set. Each node is returned at most once: nodes that are already visited stay in the
 * queue and hasNext skips them.
 */
package com.vmware.srm.client.topology.impl.core.engine;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Set;

/**
 * Iterator traversing nodes in a graph.
 *
 * @param <T>   Node context.
 */
class GraphIterator<T extends Context> implements Iterator<Node<T>> {
    
    private final Set<Node<T>> _visited = new HashSet<>();
    private final Queue<Node<T>> _toVisit = new LinkedList<>();
    private final Map<Node<T>, Set<Node<T>>> _neighboursByNode;
    
    GraphIterator(Set<Node<T>> roots, Map<Node<T>, Set<Node<T>>> neighbours) {
        _toVisit.addAll(roots);
        _neighboursByNode = neighbours;
    }
    
    @Override
    public boolean hasNext() {
        Node<T> node = null;
        // Discards visited nodes at the queue head so that hasNext answers exactly whether an
        // unvisited node remains.
        while ((node = _toVisit.peek()) != null && _visited.contains(node)) {
            _toVisit.poll();
        }
        return !_toVisit.isEmpty();
    }

    @Override
    public Node<T> next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Node<T> node = _toVisit.poll();
        // Every returned node must have an entry in the map, since its neighbour set is added to
        // the queue unchecked.
        _toVisit.addAll(_neighboursByNode.get(node));
        _visited.add(node);
        return node;
    }
    
    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
