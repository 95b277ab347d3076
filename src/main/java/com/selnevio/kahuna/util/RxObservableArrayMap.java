package com.selnevio.kahuna.util;

import android.support.v4.util.ArrayMap;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.ArrayList;

/**
 * A map whose changes emits an ADD for every value put and a REMOVE for every value removed or
 * replaced; a new subscriber first gets an ADD for every value already in the map.
 */
public class RxObservableArrayMap<K, V> extends ArrayMap<K, V> {
  /**
   * Serialised, so puts and removes from several threads reach subscribers one at a time.
   */
  private final Subject<Change<V>> subject = PublishSubject.<Change<V>>create().toSerialized();

  /**
   * defer copies the values when each subscriber subscribes, not at construction. The copy avoids
   * iterating the live map.
   */
  public final Observable<Change<V>> changes = subject.startWith(
      Observable.defer(() -> Observable.fromIterable(new ArrayList<>(values())))
          .map(value -> new Change<>(Change.TYPE.ADD, value)));

  @Override
  public V put(K key, V value) {
    V old = super.put(key, value);
    // put(k, a) then put(k, b) emits ADD a, REMOVE a, ADD b. Putting the same instance again emits
    // only ADD.
    if (old != null && old != value) {
      subject.onNext(new Change<>(Change.TYPE.REMOVE, old));
    }
    subject.onNext(new Change<>(Change.TYPE.ADD, value));
    return old;
  }

  @Override
  public V remove(Object key) {
    V old = super.remove(key);
    // Removing an absent key emits nothing.
    if (old != null) {
      subject.onNext(new Change<>(Change.TYPE.REMOVE, old));
    }
    return old;
  }
}
