package com.xiao.hardware.a30.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import com.xiao.hardware.a30.bean.RemoteDevice;
import com.xiao.hardware.a30.bean.eventbus.SearchEvent;
import com.xiao.hardware.a30.helper.RAConfig;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the cameras on the WLAN with WS-Discovery: a Probe for video transmitters sent by UDP to
 * RAConfig.UDP_GROUP_HOST:UDP_GROUP_PORT, and the ProbeMatches answering it gathered for
 * RAConfig.UDP_SEARCH_TIMEOUT.
 */
public class SearchDeviceService extends Service {
    private static final String PROBE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<e:Envelope xmlns:e=\"http://www.w3.org/2003/05/soap-envelope\""
            + " xmlns:w=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\""
            + " xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\""
            + " xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\"><e:Header>"
            + "<w:MessageID>%s</w:MessageID>"
            + "<w:To e:mustUnderstand=\"true\">urn:schemas-xmlsoap-org:ws:2005:04:discovery</w:To>"
            + "<w:Action e:mustUnderstand=\"true\">http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</w:Action>"
            + "</e:Header><e:Body><d:Probe><d:Types>dn:NetworkVideoTransmitter</d:Types></d:Probe></e:Body></e:Envelope>";
    private static final Pattern PROBE_MATCH = Pattern.compile("<(?:[\\w.-]+:)?ProbeMatch[\\s>]");

    private final SearchDeviceBinder mBinder = new SearchDeviceBinder();
    private volatile List<RemoteDevice> mSearchDevices = new ArrayList<>();
    private volatile boolean mSearch = false;
    private DatagramSocket mSocket;
    private Thread mSearchThread;

    public class SearchDeviceBinder extends Binder {
        public SearchDeviceService getSearchDeviceService() {
            return SearchDeviceService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mSearchThread != null) {
            mSocket.close();
            try {
                mSearchThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Posts SearchEvent 1 and probes in the background; once the answers have been gathered they
     * become getSearchDevices() and SearchEvent 2 is posted. Does nothing while a search runs.
     */
    public void searchDevice() {
        if (mSearch) {
            return;
        }
        try {
            mSocket = new DatagramSocket();
        } catch (SocketException e) {
            EventBus.getDefault().post(new SearchEvent(2));
            return;
        }
        mSearch = true;
        EventBus.getDefault().post(new SearchEvent(1));
        DatagramSocket socket = mSocket;
        mSearchThread = new Thread(() -> search(socket), "search-device");
        mSearchThread.start();
    }

    public boolean isSearch() {
        return mSearch;
    }

    /**
     * The cameras the last search found, one per host, in the order they answered. A new search
     * gives a new list and leaves this one as it is.
     */
    public List<RemoteDevice> getSearchDevices() {
        return mSearchDevices;
    }

    private void search(DatagramSocket socket) {
        List<RemoteDevice> devices = new ArrayList<>();
        String messageId = "uuid:" + UUID.randomUUID();
        try {
            byte[] probe = String.format(PROBE, messageId).getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(probe, probe.length, InetAddress.getByName(RAConfig.UDP_GROUP_HOST), RAConfig.UDP_GROUP_PORT));
            long end = System.currentTimeMillis() + RAConfig.UDP_SEARCH_TIMEOUT;
            byte[] buffer = new byte[8192];
            for (long left = RAConfig.UDP_SEARCH_TIMEOUT; left > 0; left = end - System.currentTimeMillis()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.setSoTimeout((int) left);
                socket.receive(packet);
                RemoteDevice device = parse(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8), messageId);
                if (device != null && !contains(devices, packet.getAddress().getHostAddress())) {
                    device.host = packet.getAddress().getHostAddress();
                    if (device.name == null) {
                        device.name = device.host;
                    }
                    devices.add(device);
                }
            }
        } catch (SocketTimeoutException e) {
            // the time to answer is over
        } catch (IOException e) {
            // the network went away or the service was destroyed: the answers so far stand
        } finally {
            socket.close();
        }
        mSearchDevices = devices;
        mSearch = false;
        EventBus.getDefault().post(new SearchEvent(2));
    }

    /**
     * The camera in a ProbeMatches answer to the Probe messageId, or null for anything else. Its
     * rtsp address is the rtsp entry of XAddrs, its name the scope ending in /name/NAME, or the
     * host when it gives none.
     */
    private static RemoteDevice parse(String answer, String messageId) {
        if (!PROBE_MATCH.matcher(answer).find() || !messageId.equals(element(answer, "RelatesTo"))) {
            return null;
        }
        RemoteDevice device = new RemoteDevice();
        String addresses = element(answer, "XAddrs");
        for (String address : addresses == null ? new String[0] : addresses.split("\\s+")) {
            if (address.startsWith("rtsp://")) {
                device.rtsp = address;
            }
        }
        String scopes = element(answer, "Scopes");
        for (String scope : scopes == null ? new String[0] : scopes.split("\\s+")) {
            int name = scope.indexOf("/name/");
            if (name >= 0) {
                device.name = Uri.decode(scope.substring(name + "/name/".length()));
            }
        }
        return device;
    }

    /**
     * The trimmed text of the first element with that local name, whatever its prefix.
     */
    private static String element(String xml, String name) {
        Matcher matcher = Pattern.compile("<(?:[\\w.-]+:)?" + name + "(?:\\s[^>]*)?>([^<]*)</").matcher(xml);
        return matcher.find() ? matcher.group(1).trim() : null;
    }

    private static boolean contains(List<RemoteDevice> devices, String host) {
        for (RemoteDevice device : devices) {
            if (device.host.equals(host)) {
                return true;
            }
        }
        return false;
    }
}
