/* Stand-in for Firebase Realtime Database: a path in the in-memory tree of FirebaseDatabase. */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;

import java.util.Collections;
import java.util.Map;

public class DatabaseReference {
  final FirebaseDatabase db;
  final String path;

  public interface CompletionListener {
    void onComplete(DatabaseError error, DatabaseReference ref);
  }

  DatabaseReference(FirebaseDatabase db, String path) {
    this.db = db;
    this.path = FirebaseDatabase.norm(path);
  }

  public DatabaseReference child(String path) {
    // Unlike the SDK, no check rejects keys containing ".", "#", "$", "[" or "]".
    return new DatabaseReference(db, this.path + "/" + path);
  }

  public String getKey() {
    return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
  }

  public Task<Void> setValue(Object value) {
    setValue(value, null);
    // This task always succeeds, even when the write is denied, unlike the SDK's task, which
    // fails.
    return new Task<>(null, null);
  }

  public void setValue(Object value, CompletionListener l) {
    db.write(this, Collections.singletonMap("", value), l);
  }

  public void updateChildren(Map<String, Object> values, CompletionListener l) {
    db.write(this, values, l);
  }

  public void removeValue(CompletionListener l) {
    setValue(null, l);
  }

  public ValueEventListener addValueEventListener(ValueEventListener l) {
    db.addListener(path, l);
    return l;
  }

  public void addListenerForSingleValueEvent(ValueEventListener l) {
    Object v = db.get(path);
    TaskExecutors.MAIN_THREAD.execute(() -> l.onDataChange(new DataSnapshot(this, v)));
  }

  public void removeEventListener(ValueEventListener l) {
    db.removeListener(path, l);
  }
}
