/*
 * Rebuilds a node graph by traversing outward from one bootstrap node and reconciles it with the
 * result of the previous traversal. refresh claims the single traversal slot in _traversalRef,
 * runs a Traversal seeded with the current neighbour map, then swaps in the new map and removes
 * and disposes the nodes it no longer reaches. dispose flags the graph and moves the slot to the
 * DISPOSED sentinel, disposing every known node; while a traversal holds the slot, that disposal
 * is deferred until the traversal finishes. After disposal, or after a failed traversal, refresh
 * rejects with an IllegalStateException.
 */
package com.vmware.srm.client.topology.impl.core.engine;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Engine for traversing a graph. 
 * Handles the lifecycle of Nodes in the graph.
 *      
 *      1. Safe for concurrent access.
 *      2. Only one traversal at a given moment allowed. 
 *      3. Disposing the graph.
 *      4. Removing nodes.
 *      5. Removing and disposing nodes that are no longer reachable after a traversal.
 *          Discussion: Adding nodes to the graph: Currently a nodes is added to the graph, 
 *          when first discovered as a neighbour. This brings several questions:
 *          1. If multiple nodes share the same neighbour, at which point it will be 
 *          added to the graph in an async environment, which node will add it.
 *          
 * @param <T>   Type taking part in Nodes: Nodes have the same type as the one used for the topology.
 */
public class Graph<T extends Context> {

    private static final Logger LOGGER = LoggerFactory.getLogger(Graph.class);
    /**
     * Separate logger name so the full graph dump in logGraph can be switched on independently of
     * the class logger.
     */
    private static final String LOGGER_ALL_NODES_SUFFIX = "Graph.AllNodes";
    private static final Logger LOGGER_ALL_NODES = LoggerFactory.getLogger(LOGGER_ALL_NODES_SUFFIX);
    
    private final Node<T> _bootstrap;
    
    /**
     * Adjacency from the last completed traversal; the key set is the set of live nodes that
     * tryDispose and onTraversalComplete dispose or remove.
     */
    private volatile Map<Node<T>, Set<Node<T>>> _currentNeighbourByNode = new HashMap<>();
    
    /**
     * Null when idle, the running Traversal while one runs, or DISPOSED once the graph is torn
     * down; compareAndSet on it allows only one traversal at a time.
     */
    private AtomicReference<Traversal<T>> _traversalRef = new AtomicReference<>(null);
    private final AtomicBoolean _disposed = new AtomicBoolean(false);
    
    public Graph(Node<T> bootstrap) {
        Validate.notNull(bootstrap, "bootstrap");
        
        _bootstrap = bootstrap;
    }
    
    public Promise<Void> refresh(T context) {
        Validate.notNull(context, "context");
        
        Traversal<T> traversal = new Traversal<>(this, _bootstrap, context);
        
        // A second refresh while a traversal is running, or any refresh after disposal, fails here
        // without touching the graph.
        if (!_traversalRef.compareAndSet(null, traversal)) {
            return _traversalRef.get() == DISPOSED
                    ? Promises.reject(new IllegalStateException("Graph is disposed."))
                    : Promises.reject(new IllegalStateException("Ongoing traversal."));
        }
        
        // Checked after claiming the slot: if dispose ran in between, its tryDispose(null) could
        // not win the slot, so this call performs the disposal on its behalf.
        if (_disposed.get()) {
            tryDispose(traversal);
            return Promises.reject(new IllegalStateException("Graph is disposed."));
        }
        
        LOGGER.trace("Starting traversal '{}'.", traversal);
        Promise<Void> result;
        try {
            result = traversal.start(_currentNeighbourByNode);
        }
        catch (RuntimeException exc) {
            LOGGER.error("Traversal completed with error:", exc);
            tryDispose(traversal);
            return Promises.reject(exc);
        }
        
        return result
                .thenApply(unused -> {
                    onTraversalComplete(traversal);
                    return unused;
                })
                .onError((err) -> {
                    LOGGER.error("Traversal '{}' completed with error:", traversal, err);
                    tryDispose(traversal);
                })
                .onSuccess((unused) -> {
                   LOGGER.trace("Traversal '{}' completed.", traversal);
                   _traversalRef.set(null);
                   // dispose may have been called while this traversal held the slot; with the
                   // slot now null, tryDispose(null) completes the deferred disposal.
                   if (_disposed.get()) {
                       tryDispose(null);
                   }
                });
    }
    
    /**
     * Example: old keys {R, A, B}, and the new traversal reaches {R, B, C} from R, so A gets
     * removed() and is disposed, and the graph keeps R, B, C.
     */
    protected void onTraversalComplete(Traversal<T> traversal) {
        Set<Node<T>> reachableNodes = getAllReachableNodes(traversal.neighbourByNode);
        // This is a view over the old map's keys, so after removeAll it holds only the nodes no
        // longer reachable; it must be taken before the field is reassigned.
        Set<Node<T>> removedNodes = _currentNeighbourByNode.keySet();
        removedNodes.removeAll(reachableNodes);
        _currentNeighbourByNode = traversal.neighbourByNode;
        // Drops entries that were copied from the previous map into the traversal but are no
        // longer reachable from the bootstrap.
        _currentNeighbourByNode.keySet().retainAll(reachableNodes);
        
        for (Node<T> n : removedNodes) {
            remove(n);
        }
        
        logGraph();
    }
    
    /**
     * Breadth-first walk from the bootstrap over the given map; every node reached needs an entry
     * in that map.
     */
    private Set<Node<T>> getAllReachableNodes(Map<Node<T>, Set<Node<T>>> neighboursByNode) {
        Set<Node<T>> result = new HashSet<>();
        Set<Node<T>> roots = new HashSet<>();
        roots.add(_bootstrap);
        Iterator<Node<T>> iter = new GraphIterator<>(roots, neighboursByNode);
        while(iter.hasNext()) {
            result.add(iter.next());
        }
        return result;
    }
    
    /**
     * Only the first call acts; later calls return at once.
     */
    public void dispose() {
        if (!_disposed.compareAndSet(false, true)) {
            return;
        }
        tryDispose(null);
    }
    
    /**
     * Identity sentinel for the disposed state, built with nulls and never started.
     */
    private static final Traversal DISPOSED = new Traversal(null, null, null);
    /**
     * Disposes nodes only if the slot still equals current (null when idle, or the caller's own
     * traversal), so a running traversal is never torn down from here.
     */
    private void tryDispose(Traversal<T> current) {
        if (_traversalRef.compareAndSet(current, DISPOSED)) {
            for (Node<T> e : _currentNeighbourByNode.keySet()) {
                dispose(e);
            }
            _currentNeighbourByNode.clear();
        }
    }
    
    void dispose(Node<T> node) {
        LOGGER.trace("Disposing node '{}'.", node);
        try {
            node.dispose();
        }
        catch (Exception exc) {
            LOGGER.warn("Error disposing node {}:", node, exc);
        }
    }
    
    /**
     * Calls removed() before dispose(); a failure in removed() is logged and disposal still runs.
     */
    void remove(Node<T> node) {
        LOGGER.trace("Removing node '{}'.", node);
        try {
            node.removed();
        }
        catch (Exception e) {
            LOGGER.warn("Failed to do 'remove' for '{}'.", node);
        }
        dispose(node);
    }
    
    private void logGraph() {
        if (!LOGGER_ALL_NODES.isInfoEnabled()) {
            return;
        }
        
        StringBuilder sb = new StringBuilder("Topology Graph Nodes:\n");
        _currentNeighbourByNode.forEach((node, neighbours) -> {
            sb.append(node.toString())
                    .append("\nNeighbours: [\n");
            neighbours.forEach(neighbour -> {
                // Indents the continuation lines of a multi-line neighbour description.
                sb.append("  ").append(neighbour.toString().replaceAll("\n", "\n    "))
                        .append("\n");
            });
            sb.append("]\n");
        });
        
        LOGGER_ALL_NODES.info(sb.toString());
    }
}
