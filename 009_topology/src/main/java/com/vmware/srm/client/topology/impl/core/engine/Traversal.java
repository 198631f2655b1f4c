/*
 * Performs one asynchronous traversal from a start node, calling discoverNeighbours on each newly
 * reached node and recursing into the neighbours not yet visited. It starts from the previous
 * adjacency map and, for each node, compares the newly discovered neighbours with the recorded
 * ones, firing neighbourAdded, neighbourRemoved and neighbourUpdated on that node. Equal node
 * instances are merged into one canonical instance: the surplus copy updates it and is then
 * disposed. Graph reads the resulting neighbourByNode map once the promise returned by start
 * completes.
 */
package com.vmware.srm.client.topology.impl.core.engine;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.impl.Streams;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Performing a graph traversal.
 *
 * @param <T>   The type of the Node's context.
 */
class Traversal<T extends Context> {

    private final static Logger LOGGER = LoggerFactory.getLogger(Traversal.class);

    private final Graph<T> _graph;
    private final Node<T> _startNode;

    /**
     * Nodes known from the previous traversal; after start it is only read, and a match here is
     * reused rather than treated as new.
     */
    private final Set<Node<T>> _allNodes = new HashSet<>();
    private final T _context;

    private final Set<Node<T>> _visited = new HashSet<>();
    /**
     * Nodes first seen in this traversal; guarded by its own lock so that added() runs once for
     * each distinct node even when discoveries complete concurrently.
     */
    private final Set<Node<T>> _newEntities = new HashSet<>();

    /**
     * Adjacency built by this traversal, written from discovery callbacks and handed to Graph
     * afterwards.
     */
    final ConcurrentMap<Node<T>, Set<Node<T>>> neighbourByNode = new ConcurrentHashMap<>();

    Traversal(Graph<T> graph, Node<T> startNode, T context) {
        _graph = graph;
        _startNode = startNode;
        _context = context;
    }

    Promise<Void> start(Map<Node<T>, Set<Node<T>>> currentNeighbourByNode) {
        neighbourByNode.putAll(currentNeighbourByNode);
        _allNodes.addAll(currentNeighbourByNode.keySet());
        // The start node is marked visited up front so that a cycle back to it does not rediscover
        // it.
        _visited.add(_startNode);

        return processAllReachable(_startNode, _context)
                .collect()
                .thenApply((unused) -> null);
    }

    /**
     * Recurses only into the nodes that processNeighbours reports as newly visited, so each node
     * is discovered at most once and cycles terminate.
     */
    private Stream<Node<T>> processAllReachable(Node<T> from, T context) {
        return processNeighbours(from, context)
                .toStream()
                .flatMap(Streams::from)
                .flatMap((newNode) -> {
                    return processAllReachable(newNode, context);
                });
    }

    private Promise<Set<Node<T>>> processNeighbours(Node<T> node, T context) {
        LOGGER.trace("Discovering neighbours for '{}'", node);
        // materialize turns a failed discovery into a result, so one failing node stops the
        // recursion below it but not the whole traversal.
        return node.discoverNeighbours(context)
                .materialize()
                .thenApply(pr -> processNeighbours(node,
                        pr.isSuccessful() ? Collections.unmodifiableSet(pr.getResult()) : Collections.emptySet(),
                        pr.getError()));
    }

    private Set<Node<T>> processNeighbours(Node<T> node, Set<Node<T>> neighbours, Exception err) {
        Set<Node<T>> current = neighbourByNode.get(node);
        
        if (err == null) {
            LOGGER.trace("Neighbours for {}: {}.", node, neighbours);
            Set<Node<T>> processed = processUpdates(node, neighbours, current);
            neighbourByNode.put(node, processed);

            return tryAddToVisited(processed);
        }

        LOGGER.trace("Failed to discover neighbours for {}.", node, err);
        // On failure, any previously recorded neighbours are kept; a node seen for the first time
        // gets an empty entry so GraphIterator can still read it.
        if (current == null) {
            neighbourByNode.put(node, Collections.emptySet());
        }
        return Collections.emptySet();
    }

    /**
     * Example with current {A, B} and suggested {B2, C}, where B2 equals B: A is reported removed,
     * B is updated from B2 and B2 is disposed, and C is registered and reported added; the result
     * is {B, C}.
     */
    private Set<Node<T>> processUpdates(Node<T> node, Set<Node<T>> suggested, Set<Node<T>> current) {
        Set<Node<T>> result = new HashSet<>();
        if (current == null || current.isEmpty()) {
            for (Node<T> s : suggested) {
                Node<T> registered = tryRegisterAsNew(s);
                result.add(registered);
                if (s != registered) {
                    LOGGER.trace("Updating node '{}' with '{}'.", registered, s);
                    registered.update(s, _context);
                    _graph.dispose(s);
                }
                
                LOGGER.trace("New neighbour added: '{}', for '{}'.", registered, node);
                node.neighbourAdded(registered, _context);
            }
        }
        else {
            // Recorded neighbours that are still suggested keep their existing instances in the
            // result.
            Set<Node<T>> currentInSuggested = new HashSet<>(current);
            currentInSuggested.retainAll(suggested);
            result.addAll(currentInSuggested);

            Set<Node<T>> removed = new HashSet<>(current);
            removed.removeAll(currentInSuggested);
            
            for (Node<T> r : removed) {
                LOGGER.trace("Removing neighbour '{}' for '{}'.", r, node);
                node.neighbourRemoved(r, _context);
            }
            
            // Suggested nodes that equal a kept neighbour only update it; all other suggestions
            // fall through to be registered as new.
            next_suggested:
            for (Node<T> s : suggested) {
                for (Node<T> c : currentInSuggested) {
                    if (s.equals(c)) {
                        LOGGER.trace("Updating node '{}' with '{}'.", c, s);
                        c.update(s, _context);
                        _graph.dispose(s);
                        
                        LOGGER.trace("Updated neighbour: '{}', for '{}'.", c, node);
                        node.neighbourUpdated(c, _context);
                        continue next_suggested;
                    }
                }

                Node<T> registered = tryRegisterAsNew(s);
                result.add(registered);
                if (s != registered) {
                    LOGGER.trace("Updating node '{}' with '{}'.", registered, s);
                    registered.update(s, _context);
                    _graph.dispose(s);
                }
                
                LOGGER.trace("New neighbour added: '{}', for '{}'.", registered, node);
                node.neighbourAdded(registered, _context);
            }
        }
        return result;
    }

    /**
     * Returns the canonical instance equal to suggested: one from the previous traversal, else the
     * first instance registered in this traversal; the equals scans are needed because a Set
     * returns no stored element.
     */
    private Node<T> tryRegisterAsNew(Node<T> suggested) {
        if (_allNodes.contains(suggested)) {
            for (Node<T> old : _allNodes) {
                if (old.equals(suggested)) {
                    return old;
                }
            }
            throw new IllegalStateException("Should not reach here.");
        }
        else {
            synchronized (_newEntities) {
                if (_newEntities.add(suggested)) {
                    LOGGER.trace("Adding new node: '{}'.", suggested);
                    suggested.added(_context);
                    return suggested;
                }

                for (Node<T> existing : _newEntities) {
                    if (existing.equals(suggested)) {
                        return existing;
                    }
                }
            }
            throw new IllegalStateException("Should not reach here.");
        }
    }

    /**
     * Returns only the nodes that were not visited before; this filter is what limits the
     * recursion in processAllReachable.
     */
    private Set<Node<T>> tryAddToVisited(Set<Node<T>> suggested) {
        if (suggested.isEmpty()) {
            return suggested;
        }

        Set<Node<T>> result = new HashSet<>();
        synchronized (_visited) {
            for (Node<T> node : suggested) {
                if (_visited.add(node)) {
                    result.add(node);
                }
            }
        }
        return result;
    }
}
