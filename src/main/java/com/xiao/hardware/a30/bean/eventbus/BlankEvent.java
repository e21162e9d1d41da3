/*
 * An EventBus message whose only content is an integer code.
 */
package com.xiao.hardware.a30.bean.eventbus;

public class BlankEvent {
    public int code;

    public BlankEvent(int code) {
        this.code = code;
    }
}
