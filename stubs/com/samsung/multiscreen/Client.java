/* Stand-in for Samsung's multiscreen Client (this phone's connection to a TV app channel). */
package com.samsung.multiscreen;

public class Client {
    private final String channelId;

    Client(String channelId) {
        this.channelId = channelId;
    }

    @Override
    public String toString() {
        return "Client on " + channelId;
    }
}
