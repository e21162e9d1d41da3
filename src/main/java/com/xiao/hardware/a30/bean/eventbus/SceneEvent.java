package com.xiao.hardware.a30.bean.eventbus;

import com.xiao.hardware.a30.helper.RAConfig;

/**
 * code 1 carries the camera's current value; any other code means the command failed.
 */
public class SceneEvent {
    public int code;
    public RAConfig.SCENEMODEL scene;

    public SceneEvent(int code, RAConfig.SCENEMODEL scene) {
        this.code = code;
        this.scene = scene;
    }
}
