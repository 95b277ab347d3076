/*
 * Immutable pair of two references, either of which may be null; equals is not overridden, so two
 * tuples compare by identity.
 */
package com.selnevio.kahuna.util;

/**
 * Two values kept together.
 */
public class Tuple<A, B> {
  public final A first;
  public final B second;

  public Tuple(A first, B second) {
    this.first = first;
    this.second = second;
  }

  public static <A, B> Tuple<A, B> of(A first, B second) {
    return new Tuple<>(first, second);
  }

  @Override
  public String toString() {
    // Null parts print as "null", e.g. "(a, null)".
    return String.format("(%s, %s)", first, second);
  }
}
