package com.vmware.srm.client.plans.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dependencies graph.
 *
 * Thread-unsafe.
 */
public class DependentVmsGraph<T> {

   private static final Logger LOGGER = LoggerFactory.getLogger(DependentVmsGraph.class);

   /**
    * Every vertex, including one that is only an edge target, has its own adjacency set here.
    * isCyclic relies on this when it looks up each child.
    */
   private final Map<T, Set<T>> _graph = new HashMap<>();

   public static class CycleDetectedException extends RuntimeException {
      public CycleDetectedException(String msg) {
         super(msg);
      }
   }
   /**
    * Adds an edge to the graph, including the vertices.
    *
    * @param fromVertex the starting vertex which is added to the graph
    * @param toVertex   the terminating vertex which is added to the graph and is
    *                   adjacent to fromVertex
    *
    * @return true if toVertex was not already adjacent to fromVertex
    *
    */
   public boolean addEdge(T fromVertex, T toVertex) {
      // Both ends are registered first, so the adjacency set exists and the target can later be
      // searched from.
      addVertex(fromVertex);
      addVertex(toVertex);
      return _graph.get(fromVertex).add(toVertex);
   }

   /**
    * Adds an collection of edges to the graph.
    *
    * @param fromVertex        the starting vertex which is added to the graph
    * @param adjecentVertices  all the terminating vertices which are added to the graph and are
    *                          adjacent to fromVertex
    *
    */
   public void addMultipleEdges(T fromVertex, T[] adjecentVertices) {
      addVertex(fromVertex);

      Set<T> adjecentVerticesSet = _graph.get(fromVertex);

      // The set ignores duplicate targets. An empty array still registers fromVertex.
      for (T adjecentVertex : adjecentVertices) {
         addVertex(adjecentVertex);
         adjecentVerticesSet.add(adjecentVertex);
      }
   }

   /**
    * Adds a vertex to the graph.
    *
    * @param vertexToAdd the vertex to add
    *
    * @return true if the vertex was added, false if it is null or already present
    *
    */
   public boolean addVertex(T vertexToAdd) {
      // An existing vertex keeps its adjacency set, so adding it again never drops edges.
      if (vertexToAdd != null && !_graph.containsKey(vertexToAdd)) {
         Set<T> adjecentNodes = new HashSet<>();
         _graph.put(vertexToAdd, adjecentNodes);
         return true;
      }

      return false;
   }

   public Set<T> getVertices() {
      return Collections.unmodifiableSet(_graph.keySet());
   }

   public Set<T> getAdjecentVertices(T vertex) {
      // The vertex must be in the graph. For an unknown vertex the map gives null, and
      // unmodifiableSet throws NullPointerException.
      return Collections.unmodifiableSet(_graph.get(vertex));
   }

   public boolean isEmpty() {
      return _graph.isEmpty();
   }

   /**
    * isCyclic throws instead of returning true, so a cycle shows up as CycleDetectedException, not
    * as false.
    */
   public boolean isValid() throws CycleDetectedException {
      return !isCyclic();
   }

   /**
    * Searches separately from every vertex and reports a cycle only when a path returns to that
    * search's start. With A→B, B→C and C→B, the search from A reaches B again but does not throw;
    * the search from B returns to B through C and throws. A self-loop throws at once.
    */
   public boolean isCyclic() throws CycleDetectedException {
      boolean hasCycle = false;
      // Iterative DFS through all the vertices
      Stack<T> stack = new Stack<>();

      Set<T> visited = new HashSet<>();
      // visited only ever holds start vertices, so every vertex gets its own search. That is what
      // lets a cycle be found from one of its members, at the cost of up to one full search per
      // vertex.
      for (T vertex : getVertices()) {
         if (visited.contains(vertex)) {
            continue;
         }

         visited.add(vertex);
         Set<T> visitedCurrentSearch = new HashSet<>();
         stack.push(vertex);

         LOGGER.trace("Visited /outer loop/: " + vertex.toString());

         while (!stack.isEmpty()) {
            T currentVertex = stack.pop();

            // Stops a cycle that avoids the start vertex from looping forever. That cycle is
            // caught when one of its own vertices is the start.
            if (visitedCurrentSearch.contains(currentVertex)) {
               continue;
            }

            LOGGER.trace("Visited: " + currentVertex.toString());
            // Add adjacent vertices to the stack. As in a DFS.
            for (T child : getAdjecentVertices(currentVertex)) {
               if (vertex.equals(child)) {
                  hasCycle = true;
                  LOGGER.trace("Cycle detected!");
                  throw new CycleDetectedException(
                        PlanL10N.localize("error.cycleDetected", child.toString()));
               } else {
                  stack.push(child);
               }
            }
            visitedCurrentSearch.add(currentVertex);
         }

         visitedCurrentSearch.add(vertex);
      }

      return hasCycle;
   }


}
