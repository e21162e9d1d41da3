package com.xiao.hardware.a30.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.xiao.hardware.a30.RAApplication;
import com.xiao.hardware.a30.bean.RemoteDevice;
import com.xiao.hardware.a30.bean.eventbus.BlankEvent;
import com.xiao.hardware.a30.bean.eventbus.ConnectionEvent;
import com.xiao.hardware.a30.bean.eventbus.EZoomEvent;
import com.xiao.hardware.a30.bean.eventbus.InfoEvent;
import com.xiao.hardware.a30.bean.eventbus.PaletteEvent;
import com.xiao.hardware.a30.bean.eventbus.SceneEvent;
import com.xiao.hardware.a30.bean.eventbus.SynctimeEvent;
import com.xiao.hardware.a30.helper.CmdHelper;
import com.xiao.hardware.a30.helper.RAConfig;

import org.greenrobot.eventbus.EventBus;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The control link to one camera: a TCP connection to its host on RAConfig.TCP_CONN_PORT that
 * carries little-endian frames of int32 command, int32 payload length and the payload. The camera
 * answers each request with one frame of the same command. All link I/O runs on one background
 * thread, a request and its answer at a time, and every result is posted as an event.
 */
public class SocketService extends Service {
    private static final int CMD_HEARTBEAT = 1;
    private static final int CMD_INFO = 2;
    private static final int CMD_TIME = 3;
    private static final int CMD_BLANK = 4;
    private static final int CMD_ZOOM = 5;
    private static final int CMD_SCENE = 6;
    private static final int CMD_PALETTE = 7;
    /**
     * Event code of a command that failed; 1 is success.
     */
    private static final int CODE_FAILED = 2;
    private static final int CONNECT_TIMEOUT = 3000;
    /**
     * An answer that has not come within three heartbeats means the link is lost.
     */
    private static final int ANSWER_TIMEOUT = RAConfig.HEARTBEAT_INTERVAL * 3;
    private static final int MAX_PAYLOAD = 1024;

    private final SocketServiceBinder mBinder = new SocketServiceBinder();
    private final ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor();
    private volatile Socket mSocket;
    private volatile RemoteDevice mConnectionDevice;
    private ScheduledFuture<?> mHeartbeat;

    public class SocketServiceBinder extends Binder {
        public SocketService getSocketService() {
            return SocketService.this;
        }
    }

    /**
     * Turns the payload of an answer into the event that reports it.
     */
    private interface Answer {
        Object read(byte[] payload);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseConnect();
        mExecutor.shutdownNow();
    }

    /**
     * Drops the current link without an event, posts ConnectionEvent 1, then connects in the
     * background: ConnectionEvent 3 once connected, with a heartbeat every
     * RAConfig.HEARTBEAT_INTERVAL, or ConnectionEvent 2 when the camera cannot be reached.
     */
    public void connectDevice(RemoteDevice device, boolean isAutoConnect) {
        releaseConnect();
        EventBus.getDefault().post(new ConnectionEvent(1, isAutoConnect));
        mExecutor.execute(() -> {
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(device.host, RAConfig.TCP_CONN_PORT), CONNECT_TIMEOUT);
                socket.setSoTimeout(ANSWER_TIMEOUT);
            } catch (IOException e) {
                close(socket);
                EventBus.getDefault().post(new ConnectionEvent(2, isAutoConnect));
                return;
            }
            synchronized (this) {
                mSocket = socket;
                mConnectionDevice = device;
                mHeartbeat = mExecutor.scheduleWithFixedDelay(() -> heartbeat(socket),
                        RAConfig.HEARTBEAT_INTERVAL, RAConfig.HEARTBEAT_INTERVAL, TimeUnit.MILLISECONDS);
            }
            EventBus.getDefault().post(new ConnectionEvent(3, isAutoConnect));
        });
    }

    public boolean isConnect() {
        return mSocket != null;
    }

    /**
     * The connected camera, or null when there is no link.
     */
    public RemoteDevice getConnectionDevice() {
        return mConnectionDevice;
    }

    /**
     * Closes the link, if any, without an event. Commands still waiting for it get no answer.
     */
    public void releaseConnect() {
        release(mSocket);
    }

    /**
     * InfoEvent 1 with the camera's dev_type, which also sets RAApplication's device type when it
     * is a known one; InfoEvent 2 when the camera has no dev_type to give.
     */
    public void getInfoParameter() {
        command(CMD_INFO, new byte[0], payload -> {
            String devType = new String(payload, StandardCharsets.UTF_8);
            if (devType.isEmpty()) {
                return new InfoEvent(CODE_FAILED, null);
            }
            for (RAConfig.DeviceType type : RAConfig.DeviceType.values()) {
                if (type.getType().equals(devType)) {
                    RAApplication.setDeviceType(type);
                }
            }
            return new InfoEvent(1, devType);
        }, new InfoEvent(CODE_FAILED, null));
    }

    /**
     * Sends the phone's wall-clock time (millis since 1970 in its own time zone, as int64) for the
     * camera's clock; SynctimeEvent 1 once the camera has taken it.
     */
    public void syncDeviceTime() {
        long now = System.currentTimeMillis();
        byte[] time = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(now + TimeZone.getDefault().getOffset(now)).array();
        command(CMD_TIME, time, payload -> new SynctimeEvent(result(payload)), new SynctimeEvent(CODE_FAILED));
    }

    /**
     * Blank (shutter) correction: BlankEvent 1 once the camera has done it.
     */
    public void blankRefresh() {
        command(CMD_BLANK, new byte[0], payload -> new BlankEvent(result(payload)), new BlankEvent(CODE_FAILED));
    }

    public void getEZoomParameter() {
        command(CMD_ZOOM, new byte[0], this::zoomEvent, new EZoomEvent(CODE_FAILED, null));
    }

    /**
     * EZoomEvent 1 with the zoom the camera holds after taking eZoom.
     */
    public void setEZoomParameter(RAConfig.EZoom eZoom) {
        command(CMD_ZOOM, intBytes(eZoom.ordinal()), this::zoomEvent, new EZoomEvent(CODE_FAILED, null));
    }

    public void getSceneParameter() {
        command(CMD_SCENE, new byte[0], this::sceneEvent, new SceneEvent(CODE_FAILED, null));
    }

    public void setSceneParameter(RAConfig.SCENEMODEL scene) {
        command(CMD_SCENE, intBytes(scene.ordinal()), this::sceneEvent, new SceneEvent(CODE_FAILED, null));
    }

    public void getPaletteParameter() {
        command(CMD_PALETTE, new byte[0], this::paletteEvent, new PaletteEvent(CODE_FAILED, null));
    }

    public void setPaletteParameter(RAConfig.PALETTES palette) {
        command(CMD_PALETTE, intBytes(palette.ordinal()), this::paletteEvent, new PaletteEvent(CODE_FAILED, null));
    }

    private Object zoomEvent(byte[] payload) {
        int value = value(payload, RAConfig.EZoom.values().length);
        return value < 0 ? new EZoomEvent(CODE_FAILED, null) : new EZoomEvent(1, RAConfig.EZoom.values()[value]);
    }

    private Object sceneEvent(byte[] payload) {
        int value = value(payload, RAConfig.SCENEMODEL.values().length);
        return value < 0 ? new SceneEvent(CODE_FAILED, null) : new SceneEvent(1, RAConfig.SCENEMODEL.values()[value]);
    }

    private Object paletteEvent(byte[] payload) {
        int value = value(payload, RAConfig.PALETTES.values().length);
        return value < 0 ? new PaletteEvent(CODE_FAILED, null) : new PaletteEvent(1, RAConfig.PALETTES.values()[value]);
    }

    /**
     * The int32 of a four-byte payload when it is below count, else -1.
     */
    private static int value(byte[] payload, int count) {
        if (payload.length != 4) {
            return -1;
        }
        int value = CmdHelper.bytes2Int(payload);
        return value >= 0 && value < count ? value : -1;
    }

    /**
     * 1 for an int32 answer of 1, the failure code for anything else.
     */
    private static int result(byte[] payload) {
        return value(payload, 2) == 1 ? 1 : CODE_FAILED;
    }

    /**
     * Without a link, posts failure at once. Otherwise sends the request in the background and
     * posts the event its answer reads as; a link that fails meanwhile is lost (ConnectionEvent 4),
     * and one the app released meanwhile ends the command with no event.
     */
    private void command(int cmd, byte[] payload, Answer answer, Object failure) {
        Socket socket = mSocket;
        if (socket == null) {
            EventBus.getDefault().post(failure);
            return;
        }
        mExecutor.execute(() -> {
            if (socket != mSocket) {
                return;
            }
            try {
                EventBus.getDefault().post(answer.read(exchange(socket, cmd, payload)));
            } catch (IOException e) {
                lost(socket);
            }
        });
    }

    private void heartbeat(Socket socket) {
        if (socket != mSocket) {
            return;
        }
        try {
            exchange(socket, CMD_HEARTBEAT, new byte[0]);
        } catch (IOException e) {
            lost(socket);
        }
    }

    /**
     * Writes one request frame and reads the answer frame, which must carry the same command.
     */
    private static byte[] exchange(Socket socket, int cmd, byte[] payload) throws IOException {
        socket.getOutputStream().write(ByteBuffer.allocate(8 + payload.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(cmd).putInt(payload.length).put(payload).array());
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] header = new byte[8];
        in.readFully(header);
        int length = CmdHelper.bytes2Int(Arrays.copyOfRange(header, 4, 8));
        if (CmdHelper.bytes2Int(header) != cmd || length < 0 || length > MAX_PAYLOAD) {
            throw new IOException("answer out of step: " + CmdHelper.getBytesHex(header));
        }
        byte[] answer = new byte[length];
        in.readFully(answer);
        return answer;
    }

    private void lost(Socket socket) {
        if (release(socket)) {
            EventBus.getDefault().post(new ConnectionEvent(4, false));
        }
    }

    /**
     * Ends the link of socket if it is still the current one; true then, so that one caller alone
     * reports the end.
     */
    private synchronized boolean release(Socket socket) {
        if (socket == null || socket != mSocket) {
            return false;
        }
        mSocket = null;
        mConnectionDevice = null;
        mHeartbeat.cancel(false);
        close(socket);
        return true;
    }

    private static byte[] intBytes(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // closed already
        }
    }
}
