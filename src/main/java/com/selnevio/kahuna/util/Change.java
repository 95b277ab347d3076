/*
 * Final pair of a change kind, add or remove, and the object it concerns; toString prints them as
 * kind then object.
 */
package com.selnevio.kahuna.util;

public class Change<T> {

  public static Change of(TYPE type, Object object) {
    return new Change(type, object);
  }
  public enum TYPE {
    ADD,
    REMOVE
  }

  public final TYPE type;

  public final T object;

  public Change(TYPE type, T object) {
    this.type = type;
    this.object = object;
  }

  @Override
  public String toString() {
    return String.format("%s %s", type, object);
  }

}
