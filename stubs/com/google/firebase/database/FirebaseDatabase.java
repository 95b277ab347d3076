/*
 * Stand-in for Firebase Realtime Database: one in-memory tree per database URL, shared by all apps in the
 * process, open to every read and write unless a test denies writes under a path, as a security rule would
 * (denyWritesForTest). Stored values are maps, String, Long, Double, Boolean (objects go
 * through Gson, lists become "0","1",… maps). Listeners run on the main looper. Tests: resetForTest() drops all data.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {
  static final Gson GSON = new Gson();
  private static final Map<String, FirebaseDatabase> DBS = new HashMap<>();
  private static final List<String> DENIED = new ArrayList<>();
  private final List<Reg> regs = new ArrayList<>();
  private Object root;

  private static class Reg {
    final String path;
    final ValueEventListener l;
    Object last;

    Reg(String path, ValueEventListener l) {
      this.path = path;
      this.l = l;
    }
  }

  public static synchronized FirebaseDatabase getInstance(FirebaseApp app) {
    String url = String.valueOf(app.getOptions().getDatabaseUrl()).replaceAll("/+$", "");
    FirebaseDatabase db = DBS.get(url);
    if (db == null) DBS.put(url, db = new FirebaseDatabase());
    return db;
  }

  public static synchronized void resetForTest() {
    DBS.clear();
    DENIED.clear();
  }

  /** Writes at or below the path then fail with PERMISSION_DENIED; null allows every write again. */
  public static synchronized void denyWritesForTest(String path) {
    DENIED.clear();
    if (path != null) DENIED.add(norm(path) + "/");
  }

  public DatabaseReference getReference(String path) {
    return new DatabaseReference(this, path);
  }

  static String norm(String path) {
    return String.join("/", path.replaceAll("/+", "/").replaceAll("^/|/$", "").split("/"));
  }

  synchronized Object get(String path) {
    Object n = root;
    for (String s : path.isEmpty() ? new String[0] : path.split("/")) n = n instanceof Map ? ((Map) n).get(s) : null;
    return n;
  }

  void write(DatabaseReference ref, Map<String, Object> values, DatabaseReference.CompletionListener l) {
    Map<String, Object> data = new HashMap<>();
    for (Map.Entry<String, Object> e : values.entrySet()) data.put(norm(ref.path + "/" + e.getKey()), toData(e.getValue()));
    for (String path : data.keySet()) {
      // An ancestor and its descendant in one update are both applied here, in HashMap order,
      // whereas the SDK rejects such an update.
      if (DENIED.stream().anyMatch(d -> (path + "/").startsWith(d))) {
        if (l != null) TaskExecutors.MAIN_THREAD.execute(() -> l.onComplete(new DatabaseError(DatabaseError.PERMISSION_DENIED, "Permission denied"), ref));
        return;
      }
    }
    synchronized (this) {
      for (Map.Entry<String, Object> e : data.entrySet()) {
        root = put(root, e.getKey().isEmpty() ? new String[0] : e.getKey().split("/"), 0, e.getValue());
      }
      for (Reg r : regs) {
        Object v = get(r.path);
        if (!Objects.equals(v, r.last)) deliver(r, r.last = v);
      }
    }
    if (l != null) TaskExecutors.MAIN_THREAD.execute(() -> l.onComplete(null, ref));
  }

  synchronized void addListener(String path, ValueEventListener l) {
    Reg r = new Reg(path, l);
    regs.add(r);
    deliver(r, r.last = get(path));
  }

  synchronized void removeListener(String path, ValueEventListener l) {
    regs.removeIf(r -> r.l == l && r.path.equals(path));
  }

  private synchronized boolean active(Reg r) {
    return regs.contains(r);
  }

  private void deliver(Reg r, Object v) {
    TaskExecutors.MAIN_THREAD.execute(() -> {
      if (active(r)) r.l.onDataChange(new DataSnapshot(new DatabaseReference(this, r.path), v));
    });
  }

  // Copy-on-write: stored maps are never changed after a snapshot may hold them.
  private static Object put(Object node, String[] s, int i, Object v) {
    if (i == s.length) return v;
    Map<String, Object> m = node instanceof Map ? new HashMap<>((Map<String, Object>) node) : new HashMap<>();
    Object c = put(m.get(s[i]), s, i + 1, v);
    if (c == null) m.remove(s[i]);
    else m.put(s[i], c);
    return m.isEmpty() ? null : m;
  }

  private static Object toData(Object v) {
    // Objects are converted through Gson's field mapping, so Firebase's getter-based mapping and
    // annotations such as @PropertyName and @Exclude do not apply.
    return v == null ? null : toData(GSON.toJsonTree(v));
  }

  private static Object toData(JsonElement e) {
    if (e.isJsonPrimitive()) {
      JsonPrimitive p = e.getAsJsonPrimitive();
      if (p.isBoolean()) return p.getAsBoolean();
      if (p.isString()) return p.getAsString();
      Number n = p.getAsNumber();
      double d = n.doubleValue();
      return !(n instanceof Double || n instanceof Float) ? (Object) n.longValue() : d == Math.rint(d) && !Double.isInfinite(d) ? (Object) (long) d : d;
    }
    Map<String, Object> m = new HashMap<>();
    if (e.isJsonArray()) {
      for (int i = 0; i < e.getAsJsonArray().size(); i++) m.put(String.valueOf(i), toData(e.getAsJsonArray().get(i)));
    } else if (e.isJsonObject()) {
      // The value is the device's clock here, not the server's time that ServerValue.TIMESTAMP
      // gives in Firebase.
      if (e.getAsJsonObject().has(".sv")) return System.currentTimeMillis(); // ServerValue.TIMESTAMP
      for (Map.Entry<String, JsonElement> c : e.getAsJsonObject().entrySet()) m.put(c.getKey(), toData(c.getValue()));
    }
    m.values().removeIf(Objects::isNull);
    return m.isEmpty() ? null : m;
  }
}
