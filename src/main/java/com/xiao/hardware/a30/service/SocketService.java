package com.xiao.hardware.a30.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.xiao.hardware.a30.bean.RemoteDevice;
import com.xiao.hardware.a30.helper.RAConfig;

// SKELETON (issue 5): compiles only; the control link is not written yet.
public class SocketService extends Service {
    private final SocketServiceBinder mBinder = new SocketServiceBinder();

    public class SocketServiceBinder extends Binder {
        public SocketService getSocketService() {
            return SocketService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void connectDevice(RemoteDevice device, boolean isAutoConnect) {
    }

    public boolean isConnect() {
        return false;
    }

    public RemoteDevice getConnectionDevice() {
        return null;
    }

    public void releaseConnect() {
    }

    public void getInfoParameter() {
    }

    public void syncDeviceTime() {
    }

    public void blankRefresh() {
    }

    public void getEZoomParameter() {
    }

    public void setEZoomParameter(RAConfig.EZoom eZoom) {
    }

    public void getSceneParameter() {
    }

    public void setSceneParameter(RAConfig.SCENEMODEL scene) {
    }

    public void getPaletteParameter() {
    }

    public void setPaletteParameter(RAConfig.PALETTES palette) {
    }
}
