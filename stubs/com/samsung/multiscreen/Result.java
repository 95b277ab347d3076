/* Stand-in for Samsung's multiscreen Result callback. */
package com.samsung.multiscreen;

public interface Result<T> {
    void onSuccess(T result);

    void onError(Error error);
}
