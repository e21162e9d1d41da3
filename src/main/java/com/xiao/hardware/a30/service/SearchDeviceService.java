package com.xiao.hardware.a30.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.xiao.hardware.a30.bean.RemoteDevice;

import java.util.ArrayList;
import java.util.List;

// SKELETON (issue 5): compiles only; discovery is not written yet.
public class SearchDeviceService extends Service {
    private final SearchDeviceBinder mBinder = new SearchDeviceBinder();
    private final List<RemoteDevice> mSearchDevices = new ArrayList<>();

    public class SearchDeviceBinder extends Binder {
        public SearchDeviceService getSearchDeviceService() {
            return SearchDeviceService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void searchDevice() {
    }

    public boolean isSearch() {
        return false;
    }

    public List<RemoteDevice> getSearchDevices() {
        return mSearchDevices;
    }
}
