/*
 * An EventBus message whose only content is an integer code.
 */
package com.xiao.hardware.a30.bean.eventbus;

public class SearchEvent {
    public int code;

    public SearchEvent(int code) {
        this.code = code;
    }
}
