/*
 * Holds two values in final fields, read back with first and second; equals and hashCode are
 * inherited from Object.
 */
package com.vmware.dr.ui.tools.utilities;

/**
 * Two values kept together.
 */
public class Pair<A, B> {

   private final A _first;
   private final B _second;

   public Pair(A first, B second) {
      _first = first;
      _second = second;
   }

   public A first() {
      return _first;
   }

   public B second() {
      return _second;
   }
}
