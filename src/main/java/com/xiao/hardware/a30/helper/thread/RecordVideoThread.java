package com.xiao.hardware.a30.helper.thread;

import android.graphics.Bitmap;

// SKELETON (issue 6): compiles only; recording is not written yet.
public class RecordVideoThread {

    public interface OnVideoFrameListener {
        Bitmap onRecordFrame();
    }

    public static RecordVideoThread load() {
        return null;
    }

    public void record(OnVideoFrameListener listener) {
    }

    public boolean isRecording() {
        return false;
    }

    public void stopRecord() {
    }
}
