/*
 * Gives every Node callback a do-nothing default and makes discovery yield an already resolved
 * empty set, so subclasses override only the callbacks they use.
 */
package com.vmware.srm.client.topology.impl.core.mxn.nodes;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.topology.impl.core.engine.Node;

import java.util.Collections;
import java.util.Set;

abstract class BaseNode implements Node<NodeContext> {
   @Override
   public void added(NodeContext context) {
   }
   @Override
   public void update(Node<NodeContext> suggested, NodeContext context) {
   }
   @Override
   public Promise<Set<? extends Node<NodeContext>>>
         discoverNeighbours(NodeContext context) {
      // A node that does not override this reports no neighbours.
      return Promises.resolve(Collections.emptySet());
   }
   @Override
   public void neighbourAdded(Node<NodeContext> neighbour, NodeContext context) {
   }
   @Override
   public void neighbourRemoved(Node<NodeContext> neighbour, NodeContext context) {
   }
   @Override
   public void neighbourUpdated(Node<NodeContext> neighbour, NodeContext context) {
   }
   @Override
   public void removed() {
   }
   @Override
   public void dispose() {
   }
}
