package com.xiao.hardware.a30.bean.eventbus;

import com.xiao.hardware.a30.helper.RAConfig;

/**
 * code 1 carries the camera's current value; any other code means the command failed.
 */
public class EZoomEvent {
    public int code;
    public RAConfig.EZoom eZoom;

    public EZoomEvent(int code, RAConfig.EZoom eZoom) {
        this.code = code;
        this.eZoom = eZoom;
    }
}
