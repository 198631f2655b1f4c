package com.vmware.srm.client.topology.impl.core.mxn.nodes.utils;

import com.vmware.srm.client.topology.impl.view.availability.ExtensionServerImpl;
import com.vmware.srm.client.topology.impl.view.availability.PairSetupImpl;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * We determine in advance how many pairs we're going
 * to publish. Then we distribute the instances of this
 * class between pair publishers and when each publishes,
 * the number of pairs goes down. Once the last publisher
 * is finished, the publication of pairs is complete.
 */
public class PairSetupPublisher<T extends PairSetupImpl<?>> {

   private final ExtensionServerImpl<?,?,?,T> _extServer;
   private final AtomicInteger _unpublished;

   /**
    * count is the number of pairs to publish. With zero, complete(T) is never reached, so the
    * server is completed here.
    */
   public PairSetupPublisher(ExtensionServerImpl<?,?,?,T> extServer, int count) {
      _extServer = extServer;
      _unpublished = new AtomicInteger(count);

      if (count == 0) { // Special hack
         _extServer.complete();
      }
   }

   /**
    * Forwards the error directly and does not touch the count.
    */
   public void complete(Exception err) {
      _extServer.complete(err);
   }

   public void complete(T pair) {
      if (pair == null) {
         throw new IllegalArgumentException("pair");
      }

      // Every published pair counts down once. The call reaching zero adds its pair, then
      // completes the server; calls beyond count throw without adding.
      int unpublished = _unpublished.decrementAndGet();
      if (unpublished < 0) {
         throw new IllegalStateException("Too many publishers.");
      }

      _extServer.add(pair);

      if (unpublished == 0) {
         _extServer.complete();
      }
   }
}
