package com.xiao.hardware.a30.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.xiao.hardware.a30.PhoneSupport;
import com.xiao.hardware.a30.bean.RemoteDevice;
import com.xiao.hardware.a30.bean.eventbus.ConnectionEvent;
import com.xiao.hardware.a30.helper.RAConfig;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The control link's rules, on the service itself: events are listed as "Event code".
 */
public class SocketServiceTest extends PhoneSupport {
    /**
     * Events can be posted from the service's threads while the test thread reads the list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private ServiceController<SocketService> controller;
    private SocketService service;

    @Before
    public void setUp() {
        controller = Robolectric.buildService(SocketService.class).create();
        service = controller.get();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // Unregistered first, so events posted while the service is destroyed are not recorded.
        controller.destroy();
    }

    /**
     * Subscribing to Object receives every event type. Each must have a public field named code,
     * or getField throws.
     */
    @Subscribe
    public void onEvent(Object event) throws ReflectiveOperationException {
        events.add(event.getClass().getSimpleName() + " " + event.getClass().getField("code").get(event)
                + (event instanceof ConnectionEvent && ((ConnectionEvent) event).isAutoConnect ? " auto" : ""));
    }

    private static RemoteDevice device(String host) {
        RemoteDevice device = new RemoteDevice();
        device.host = host;
        return device;
    }

    @Test
    public void commandsWithoutALinkAnswerWithTheirFailureCodes() {
        // None of these calls is preceded by connectDevice. Setters fail like getters, so the
        // zoom, scene and palette pairs post two events each.
        service.getInfoParameter();
        service.syncDeviceTime();
        service.blankRefresh();
        service.getEZoomParameter();
        service.setEZoomParameter(RAConfig.EZoom.ZOOM_2);
        service.getSceneParameter();
        service.setSceneParameter(RAConfig.SCENEMODEL.CITY);
        service.getPaletteParameter();
        service.setPaletteParameter(RAConfig.PALETTES.IRON);
        assertEquals(List.of("InfoEvent 2", "SynctimeEvent 2", "BlankEvent 2", "EZoomEvent 2", "EZoomEvent 2",
                "SceneEvent 2", "SceneEvent 2", "PaletteEvent 2", "PaletteEvent 2"), events);
    }

    @Test
    public void aCameraMissingThreeHeartbeatsIsLost() {
        camera("127.0.0.2", "HT-C18").setSilent(true);
        RemoteDevice device = device("127.0.0.2");
        // The true flag marks an automatic connection; it is reported as " auto" on the connecting
        // and connected events.
        service.connectDevice(device, true);
        waitFor("the link", service::isConnect);
        assertEquals(device, service.getConnectionDevice());
        // Three heartbeat intervals are not yet enough to drop the link; the loss is awaited
        // below.
        idle(RAConfig.HEARTBEAT_INTERVAL * 3);
        assertTrue("still linked before three heartbeats are missed", service.isConnect());
        waitFor("the loss", () -> events.size() == 3);
        // Connecting is code 1 and connected is code 3, both automatic; link lost is code 4 and
        // carries no auto flag.
        assertEquals(List.of("ConnectionEvent 1 auto", "ConnectionEvent 3 auto", "ConnectionEvent 4"), events);
        assertFalse(service.isConnect());
        // On loss, the service forgets the device.
        assertNull(service.getConnectionDevice());
    }
}
