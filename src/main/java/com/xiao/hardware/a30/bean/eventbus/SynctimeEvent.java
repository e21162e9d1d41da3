/*
 * An EventBus message whose only content is an integer code.
 */
package com.xiao.hardware.a30.bean.eventbus;

public class SynctimeEvent {
    public int code;

    public SynctimeEvent(int code) {
        this.code = code;
    }
}
