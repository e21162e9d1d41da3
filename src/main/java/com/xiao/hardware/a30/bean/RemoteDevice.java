package com.xiao.hardware.a30.bean;

/**
 * A camera found on the WLAN: the host its discovery answer came from, the rtsp address of its
 * video and the name the device list shows.
 */
public class RemoteDevice {
    public String name;
    public String host;
    public String rtsp;

    public RemoteDevice cloneDevice() {
        RemoteDevice device = new RemoteDevice();
        device.name = name;
        device.host = host;
        device.rtsp = rtsp;
        return device;
    }
}
