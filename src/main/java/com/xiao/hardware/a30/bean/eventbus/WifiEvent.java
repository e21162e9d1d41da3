/*
 * Posted by RAApplication: true when WLAN becomes available, false when it is lost.
 */
package com.xiao.hardware.a30.bean.eventbus;

public class WifiEvent {
    public boolean isConnect;

    public WifiEvent(boolean isConnect) {
        this.isConnect = isConnect;
    }
}
