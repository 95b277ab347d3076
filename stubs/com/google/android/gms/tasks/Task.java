/* Stand-in for Google Play services Tasks: an already completed task whose listeners run on the main looper. */
package com.google.android.gms.tasks;

public class Task<T> {
  private final T result;
  private final Exception error;

  public Task(T result, Exception error) {
    this.result = result;
    this.error = error;
  }

  public boolean isSuccessful() {
    return error == null;
  }

  public Exception getException() {
    return error;
  }

  public T getResult() {
    // Play services throws RuntimeExecutionException here.
    if (error != null) throw new RuntimeException(error);
    return result;
  }

  public Task<T> addOnCompleteListener(OnCompleteListener<T> l) {
    TaskExecutors.MAIN_THREAD.execute(() -> l.onComplete(this));
    return this;
  }
}
