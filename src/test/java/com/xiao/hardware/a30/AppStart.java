package com.xiao.hardware.a30;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.xiao.hardware.a30.bean.RemoteDevice;
import com.xiao.hardware.a30.bean.eventbus.ConnectionEvent;
import com.xiao.hardware.a30.bean.eventbus.InfoEvent;
import com.xiao.hardware.a30.bean.eventbus.SearchEvent;
import com.xiao.hardware.a30.service.SearchDeviceService;
import com.xiao.hardware.a30.service.SocketService;
import com.xiao.hardware.a30.ui.activity.HomeActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The start of the app on this machine, as the README's start command runs it; its name keeps it
 * out of the test suite. HomeActivity is launched as the phone would, with the camera stand-in at
 * 127.0.0.2 reporting -Dcamera.type (HT-C18 when unset; none uses the stand-ins already running
 * on this machine). For -Dstart.seconds (20 when unset) it prints the dialogs, tips and toasts
 * that show, the cameras found, the connection and the live frames, then ends.
 */
public class AppStart extends PhoneSupport {

    @Test
    public void start() {
        String type = System.getProperty("camera.type", "HT-C18");
        if (!type.equals("none")) {
            camera("127.0.0.2", type);
        }
        EventBus.getDefault().register(this);
        HomeActivity home = start(HomeActivity.class, null);
        ImageView video = home.findViewById(R.id.video_frame_view);
        int dialogs = 0;
        int toastCount = 0;
        long end = System.currentTimeMillis() + Long.getLong("start.seconds", 20) * 1000;
        while (System.currentTimeMillis() < end) {
            idle(1000);
            for (; dialogs < shown.size(); dialogs++) {
                System.out.println("[dialog] " + shown.get(dialogs));
            }
            if (toastCount < ShadowToast.shownToastCount()) {
                toastCount = ShadowToast.shownToastCount();
                System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
            }
            if (video.getDrawable() instanceof BitmapDrawable) {
                Bitmap frame = ((BitmapDrawable) video.getDrawable()).getBitmap();
                int[] pixels = new int[frame.getWidth() * frame.getHeight()];
                frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
                int warmest = 0;
                for (int i = 1; i < pixels.length; i++) {
                    warmest = (pixels[i] >> 16 & 0xFF) > (pixels[warmest] >> 16 & 0xFF) ? i : warmest;
                }
                System.out.printf("[video] frame %dx%d, warmest pixel at (%d, %d)%n", frame.getWidth(), frame.getHeight(),
                        warmest % frame.getWidth(), warmest / frame.getWidth());
            }
        }
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSearchEvent(SearchEvent event) {
        if (event.code == 1) {
            System.out.println("[search] probing " + System.getProperty("ra.discovery.host"));
        } else {
            for (RemoteDevice device : service(SearchDeviceService.class).getSearchDevices()) {
                System.out.println("[search] found " + device.name + " at " + device.host + ", video " + device.rtsp);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectionEvent(ConnectionEvent event) {
        RemoteDevice device = service(SocketService.class).getConnectionDevice();
        String[] states = {"connecting", "connect failed", "connected", "link lost"};
        System.out.println("[connection] " + states[event.code - 1] + (device == null ? "" : " " + device.host));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInfoEvent(InfoEvent event) {
        System.out.println("[info] " + (event.code == 1 ? "dev_type " + event.dev_type : "no answer"));
    }
}
