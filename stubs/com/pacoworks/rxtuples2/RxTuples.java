/* Stand-in for RxTuples 2 (pacoworks): combiner functions that pack values into javatuples. */
package com.pacoworks.rxtuples2;

import io.reactivex.functions.BiFunction;

import org.javatuples.Pair;

public final class RxTuples {
  private RxTuples() {
  }

  public static <A, B> BiFunction<A, B, Pair<A, B>> toPair() {
    return new BiFunction<A, B, Pair<A, B>>() {
      @Override
      public Pair<A, B> apply(A a, B b) {
        return Pair.with(a, b);
      }
    };
  }
}
