package com.xiao.hardware.a30.bean.eventbus;

import com.xiao.hardware.a30.helper.RAConfig;

/**
 * code 1 carries the camera's current value; any other code means the command failed.
 */
public class PaletteEvent {
    public int code;
    public RAConfig.PALETTES palette;

    public PaletteEvent(int code, RAConfig.PALETTES palette) {
        this.code = code;
        this.palette = palette;
    }
}
