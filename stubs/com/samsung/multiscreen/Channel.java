/* Stand-in for Samsung's multiscreen Channel: the connect listener of an Application. */
package com.samsung.multiscreen;

public class Channel {
    protected OnConnectListener onConnectListener;

    public void setOnConnectListener(OnConnectListener onConnectListener) {
        this.onConnectListener = onConnectListener;
    }

    public interface OnConnectListener {
        void onConnect(Client client);
    }
}
