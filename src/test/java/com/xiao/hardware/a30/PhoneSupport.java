package com.xiao.hardware.a30;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.kongzue.dialogx.dialogs.MessageDialog;
import com.kongzue.dialogx.dialogs.PopTip;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.kongzue.dialogx.interfaces.BaseDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import com.xiao.hardware.a30.helper.ShareHelper;
import com.xiao.hardware.a30.service.SearchDeviceService;
import com.xiao.hardware.a30.service.SocketService;
import com.xiao.hardware.a30.ui.activity.HomeActivity;

import standin.camera.CameraStandIn;
import standin.media.MediaStoreProvider;

/**
 * The phone around the app, as the host would set it up: a WLAN, the MediaStore stand-in, the
 * app's bound services, a main looper whose clock follows real time while a test waits, and a log
 * of every dialog and tip that shows. Activities built with start() and the services are
 * destroyed after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneSupport {
    /** "title: message" of each MessageDialog, the text of each tip and wait dialog, in order. */
    protected static final List<String> shown = new CopyOnWriteArrayList<>();
    private static final Set<BaseDialog> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final List<CameraStandIn> cameras = new ArrayList<>();

    @Before
    public void setUpPhone() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        setWlan(true);
        for (Class<? extends Service> type : List.of(SearchDeviceService.class, SocketService.class)) {
            ServiceController<? extends Service> service = Robolectric.buildService(type).create();
            services.add(service);
            Intent intent = new Intent(app(), type);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    intent, new ComponentName(app(), type), service.get().onBind(intent));
        }
        shown.clear();
        seen.clear();
        clearSettings();
    }

    @After
    public void tearDownPhone() {
        try {
            // What the activities left on the main looper runs while the services are still
            // bound: Robolectric disconnects them on unbind, which a phone does not.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            for (ActivityController<?> controller : controllers) {
                controller.pause().stop().destroy();
            }
        } finally {
            for (ServiceController<?> service : services) {
                service.destroy();
            }
            for (CameraStandIn camera : cameras) {
                camera.stop();
            }
        }
    }

    /**
     * The instance of one of the app's services that the host bound.
     */
    protected <T extends Service> T service(Class<T> type) {
        for (ServiceController<?> service : services) {
            if (type.isInstance(service.get())) {
                return type.cast(service.get());
            }
        }
        throw new AssertionError(type + " not bound");
    }

    /**
     * Switches on a camera stand-in at host (127.0.0.x) that reports devType; it is switched off
     * after the test.
     */
    protected CameraStandIn camera(String host, String devType) {
        try {
            CameraStandIn camera = CameraStandIn.start(host, devType);
            cameras.add(camera);
            return camera;
        } catch (IOException e) {
            throw new AssertionError("camera stand-in at " + host, e);
        }
    }

    /**
     * Starts HomeActivity with the cameras switched on by camera() and returns once the video of
     * the one it connects to shows: search, connect, info, time sync and play (about 9 s).
     */
    protected HomeActivity startPlaying() {
        HomeActivity home = start(HomeActivity.class, null);
        waitFor("video", () -> ((ImageView) home.findViewById(R.id.video_frame_view)).getDrawable() != null);
        return home;
    }

    /**
     * The app's settings as on a fresh install. ShareHelper keeps the preferences of the first app
     * instance it saw, which outlives a test.
     */
    protected static void clearSettings() {
        try {
            Field share = ShareHelper.class.getDeclaredField("share");
            share.setAccessible(true);
            ((SharedPreferences) share.get(null)).edit().clear().commit();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static String describe(BaseDialog dialog) {
        if (dialog instanceof MessageDialog) {
            return ((MessageDialog) dialog).getTitle() + ": " + ((MessageDialog) dialog).getMessage();
        } else if (dialog instanceof PopTip) {
            return String.valueOf(((PopTip) dialog).getMessage());
        } else if (dialog instanceof WaitDialog) {
            return String.valueOf(WaitDialog.getMessage());
        }
        return dialog.getClass().getSimpleName();
    }

    protected <T extends android.app.Activity> T start(Class<T> activity, android.content.Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        controllers.add(controller);
        idle(50);
        return controller.get();
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Puts the phone on a WLAN or off it, and tells the app's network callbacks as the phone does.
     */
    protected static void setWlan(boolean on) {
        ConnectivityManager manager = app().getSystemService(ConnectivityManager.class);
        Network network = manager.getActiveNetwork();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(on ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(manager).setNetworkCapabilities(network, capabilities);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            if (on) {
                callback.onAvailable(network);
            } else {
                callback.onLost(network);
            }
        }
    }

    /**
     * Lets real time pass, running the main looper on a clock that keeps pace with it.
     */
    protected static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            step();
        }
    }

    private static void step() {
        long start = System.currentTimeMillis();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(System.currentTimeMillis() - start));
        for (BaseDialog dialog : BaseDialog.getRunningDialogList()) {
            if (seen.add(dialog)) {
                shown.add(describe(dialog));
            }
        }
    }

    protected static boolean wasShown(String text) {
        step();
        for (String line : shown) {
            if (line.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
