package com.xiao.hardware.a30.bean.eventbus;

/**
 * code: 1 connecting, 2 connect failed, 3 connected, 4 link lost. isAutoConnect tells a connect
 * that the search started from one the user picked in the device list.
 */
public class ConnectionEvent {
    public int code;
    public boolean isAutoConnect;

    public ConnectionEvent(int code, boolean isAutoConnect) {
        this.code = code;
        this.isAutoConnect = isAutoConnect;
    }
}
