package com.xiao.hardware.a30.bean.eventbus;

/**
 * code 1 carries the camera's dev_type; code 2 means the info answer failed.
 */
public class InfoEvent {
    public int code;
    public String dev_type;

    public InfoEvent(int code, String dev_type) {
        this.code = code;
        this.dev_type = dev_type;
    }
}
