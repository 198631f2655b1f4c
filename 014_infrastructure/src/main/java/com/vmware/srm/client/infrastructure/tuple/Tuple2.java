/*
 * Pairs two values in a holder whose references the constructor sets once; toString prints them as
 * (first, second), e.g. (a, 1).
 */
package com.vmware.srm.client.infrastructure.tuple;

/** Two values. */
public class Tuple2<A, B> {

   private final A _first;
   private final B _second;

   public Tuple2(A first, B second) {
      _first = first;
      _second = second;
   }

   public A getFirst() {
      return _first;
   }

   public B getSecond() {
      return _second;
   }

   @Override
   public String toString() {
      return "(" + _first + ", " + _second + ")";
   }
}
