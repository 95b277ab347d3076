/* Stand-in for Samsung's multiscreen Error (code 404: application not installed). */
package com.samsung.multiscreen;

public class Error {
    private final long code;
    private final String name;
    private final String message;

    public Error(long code, String name, String message) {
        this.code = code;
        this.name = name;
        this.message = message;
    }

    public long getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return code + " " + name + ": " + message;
    }
}
