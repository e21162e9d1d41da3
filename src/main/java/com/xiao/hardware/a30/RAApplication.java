package com.xiao.hardware.a30;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import com.kongzue.dialogx.DialogX;
import com.xiao.hardware.a30.bean.eventbus.WifiEvent;
import com.xiao.hardware.a30.helper.RAConfig;

import org.greenrobot.eventbus.EventBus;
import org.opencv.android.OpenCVLoader;

public class RAApplication extends Application {
    private static Context mAppContext;
    /**
     * The type the camera reported in its last info answer. A supported type stands in before
     * any answer, because HomeActivity reads it whenever the zoom popup opens.
     */
    private static RAConfig.DeviceType mDeviceType = RAConfig.DeviceType.TYPE_AM01;

    @Override
    public void onCreate() {
        super.onCreate();
        mAppContext = getApplicationContext();
        DialogX.init(this);
        // BitmapHelper's OpenCV calls need the natives before any picture is taken.
        OpenCVLoader.initLocal();
        registerWlanCallback();
    }

    public static Context getAppContext() {
        return mAppContext;
    }

    public static RAConfig.DeviceType getDeviceType() {
        return mDeviceType;
    }

    public static void setDeviceType(RAConfig.DeviceType type) {
        mDeviceType = type;
    }

    /**
     * 监听无线网络：WLAN 连上或断开时发送 WifiEvent，HomeActivity 收到连上后开始搜索设备。
     */
    private void registerWlanCallback() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest request = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
        manager.registerNetworkCallback(request, new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                EventBus.getDefault().post(new WifiEvent(true));
            }

            @Override
            public void onLost(Network network) {
                EventBus.getDefault().post(new WifiEvent(false));
            }
        });
    }
}
