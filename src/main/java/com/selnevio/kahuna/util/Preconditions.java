/*
 * Static argument check that throws an IllegalArgumentException with no message when the condition
 * is false.
 */
package com.selnevio.kahuna.util;

public class Preconditions {
  private Preconditions() {
  }

  public static void checkArgument(boolean expression) {
    if (!expression) {
      throw new IllegalArgumentException();
    }
  }
}
