/* Stand-in for Firebase Realtime Database: an immutable value at a path; POJO mapping through Gson. */
package com.google.firebase.database;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataSnapshot {
  private final DatabaseReference ref;
  private final Object value;

  DataSnapshot(DatabaseReference ref, Object value) {
    this.ref = ref;
    this.value = value;
  }

  public String getKey() {
    return ref.getKey();
  }

  public boolean exists() {
    return value != null;
  }

  public boolean hasChildren() {
    return value instanceof Map;
  }

  public DataSnapshot child(String path) {
    DatabaseReference c = ref.child(path);
    Object v = value;
    for (String s : c.path.substring(ref.path.length()).split("/")) {
      if (!s.isEmpty()) v = v instanceof Map ? ((Map) v).get(s) : null;
    }
    return new DataSnapshot(c, v);
  }

  public Iterable<DataSnapshot> getChildren() {
    List<DataSnapshot> l = new ArrayList<>();
    if (value instanceof Map) {
      // Keys sort as strings here, so "10" comes before "2", while Firebase orders integer keys
      // numerically first.
      for (Object k : new TreeMap<>((Map) value).keySet()) l.add(child((String) k));
    }
    return l;
  }

  /** Maps, lists (for "0".."n-1" keys), String, Long, Double, Boolean, or null. */
  public Object getValue() {
    return plain(value);
  }

  public <T> T getValue(Class<T> type) {
    Object v = plain(value);
    return v == null || type.isInstance(v) ? type.cast(v) : FirebaseDatabase.GSON.fromJson(FirebaseDatabase.GSON.toJsonTree(v), type);
  }

  public <T> T getValue(GenericTypeIndicator<T> t) {
    Object v = plain(value);
    return v == null ? null : FirebaseDatabase.GSON.fromJson(FirebaseDatabase.GSON.toJsonTree(v),
        ((ParameterizedType) t.getClass().getGenericSuperclass()).getActualTypeArguments()[0]);
  }

  private static Object plain(Object v) {
    if (!(v instanceof Map)) return v;
    Map<String, Object> m = (Map<String, Object>) v, out = new TreeMap<>();
    List<Object> list = new ArrayList<>();
    for (Map.Entry<String, Object> e : m.entrySet()) out.put(e.getKey(), plain(e.getValue()));
    // A map becomes a list only when its keys are exactly "0".."n-1"; Firebase also makes a list
    // when there are gaps but more than half the slots are filled.
    for (int i = 0; i < m.size() && out.containsKey(String.valueOf(i)); i++) list.add(out.get(String.valueOf(i)));
    return list.size() == m.size() ? list : out;
  }
}
