package com.vmware.dr.ui.tools.reactive.impl;

/**
 * A stream that keeps every item it publishes and replays them, and its end, to each later
 * subscriber.
 */
public class CachingStream<T> extends StreamImpl<T> {

   public CachingStream() {
      super(true);
   }
}
