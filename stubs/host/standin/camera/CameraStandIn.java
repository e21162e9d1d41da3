// Stand-in for the thermal camera on the WLAN (discovery, control link, video link): see README.
package standin.camera;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One camera at a loopback address of this machine, in this process. Every camera started
 * answers WS-Discovery Probes that reach ra.discovery.host (127.0.0.1 when unset) on UDP port
 * 3702, each with a ProbeMatch sent from its own address, so the sender is the camera's host. A
 * camera serves:
 * <ul>
 * <li>the control link on host:8080, TCP: little-endian frames of int32 command, int32 payload
 * length, payload; each request is answered by one frame of the same command. 1 heartbeat (empty
 * both ways), 2 info (answer: dev_type in UTF-8), 3 time (request: int64 wall-clock millis of the
 * phone; answer: int32 1), 4 blank correction (answer: int32 1), 5 zoom, 6 scene, 7 palette
 * (request: empty to read, or an int32 value to set; answer: the int32 value held, which stays
 * as it was for a value out of range);</li>
 * <li>the video link at its rtsp address, rtsp://host:8554/live, TCP: from the connect on, about
 * ten frames a second, each int32 width, int32 height (little-endian), then width * height pixels
 * of four bytes R, G, B, A: a warm spot circling over a cold gradient.</li>
 * </ul>
 * An empty dev_type makes the info answer empty, as a camera without its info would. Run
 * {@code java standin.camera.CameraStandIn DEV_TYPE HOST...} for cameras that run until killed.
 */
public final class CameraStandIn {
    public static final int DISCOVERY_PORT = 3702;
    public static final int CONTROL_PORT = 8080;
    public static final int VIDEO_PORT = 8554;
    public static final int WIDTH = 160;
    public static final int HEIGHT = 120;
    private static final int CMD_HEARTBEAT = 1, CMD_INFO = 2, CMD_TIME = 3, CMD_BLANK = 4, CMD_ZOOM = 5, CMD_SCENE = 6, CMD_PALETTE = 7;
    private static final int ZOOMS = 7, SCENES = 6, PALETTES = 6;
    private static final int FRAME_INTERVAL = 100;
    private static final String MATCH = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<e:Envelope xmlns:e=\"http://www.w3.org/2003/05/soap-envelope\""
            + " xmlns:w=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\""
            + " xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\""
            + " xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\"><e:Header>"
            + "<w:MessageID>uuid:%s</w:MessageID><w:RelatesTo>%s</w:RelatesTo>"
            + "<w:To>http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</w:To>"
            + "<w:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/ProbeMatches</w:Action>"
            + "</e:Header><e:Body><d:ProbeMatches><d:ProbeMatch>"
            + "<w:EndpointReference><w:Address>urn:uuid:%s</w:Address></w:EndpointReference>"
            + "<d:Types>dn:NetworkVideoTransmitter</d:Types>"
            + "<d:Scopes>onvif://www.onvif.org/type/video_encoder onvif://www.onvif.org/name/%s</d:Scopes>"
            + "<d:XAddrs>%s</d:XAddrs><d:MetadataVersion>1</d:MetadataVersion>"
            + "</d:ProbeMatch></d:ProbeMatches></e:Body></e:Envelope>";
    private static final Pattern PROBE = Pattern.compile("<(?:[\\w-]+:)?Probe[\\s>]");
    private static final Pattern MESSAGE_ID = Pattern.compile("<(?:[\\w-]+:)?MessageID[^>]*>([^<]*)<");

    private static final List<CameraStandIn> CAMERAS = new CopyOnWriteArrayList<>();
    private static DatagramSocket sDiscovery;
    private static Thread sDiscoveryThread;

    private final String mHost;
    private final String mDevType;
    private final String mUuid = UUID.randomUUID().toString();
    private final DatagramSocket mAnswerSocket;
    private final ServerSocket mControlServer;
    private final ServerSocket mVideoServer;
    private final List<Closeable> mControlLinks = new CopyOnWriteArrayList<>();
    private final List<Closeable> mVideoLinks = new CopyOnWriteArrayList<>();
    private final List<Thread> mThreads = new CopyOnWriteArrayList<>();
    private volatile int mZoom = 0;
    private volatile int mScene = 0;
    private volatile int mPalette = 0;
    private volatile long mTime = -1;
    private volatile long mTimeSetAt;
    private volatile int mBlankCount = 0;
    private volatile boolean mSilent = false;

    private CameraStandIn(String host, String devType) throws IOException {
        mHost = host;
        mDevType = devType;
        mAnswerSocket = new DatagramSocket(new InetSocketAddress(host, 0));
        ServerSocket control = null;
        try {
            control = listen(host, CONTROL_PORT);
            mVideoServer = listen(host, VIDEO_PORT);
        } catch (IOException e) {
            mAnswerSocket.close();
            if (control != null) {
                close(control);
            }
            throw e;
        }
        mControlServer = control;
    }

    /**
     * Starts a camera at host (127.0.0.x) that reports devType, and the discovery answerer with the
     * first camera.
     */
    public static synchronized CameraStandIn start(String host, String devType) throws IOException {
        CameraStandIn camera = new CameraStandIn(host, devType);
        if (sDiscovery == null) {
            try {
                sDiscovery = new DatagramSocket(new InetSocketAddress(System.getProperty("ra.discovery.host", "127.0.0.1"), DISCOVERY_PORT));
            } catch (IOException e) {
                camera.stop();
                throw e;
            }
            DatagramSocket discovery = sDiscovery;
            sDiscoveryThread = new Thread(() -> discover(discovery), "camera-discovery");
            sDiscoveryThread.setDaemon(true);
            sDiscoveryThread.start();
        }
        CAMERAS.add(camera);
        camera.serve(camera.mControlServer, camera.mControlLinks, camera::control);
        camera.serve(camera.mVideoServer, camera.mVideoLinks, camera::video);
        return camera;
    }

    /**
     * Switches the camera off: no more discovery answers, and its control and video links close.
     * The discovery answerer stops with the last camera.
     */
    public void stop() {
        synchronized (CameraStandIn.class) {
            CAMERAS.remove(this);
            if (CAMERAS.isEmpty() && sDiscovery != null) {
                sDiscovery.close();
                sDiscovery = null;
                mThreads.add(sDiscoveryThread);
            }
        }
        mAnswerSocket.close();
        stopControl();
        close(mVideoServer);
        mVideoLinks.forEach(CameraStandIn::close);
        for (Thread thread : mThreads) {
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Closes the control link and refuses new ones, while discovery and video still answer.
     */
    public void stopControl() {
        close(mControlServer);
        mControlLinks.forEach(CameraStandIn::close);
    }

    /**
     * A silent camera keeps its links open but answers nothing on the control link, as a hung one.
     */
    public void setSilent(boolean silent) {
        mSilent = silent;
    }

    public String getHost() {
        return mHost;
    }

    public String getRtsp() {
        return "rtsp://" + mHost + ":" + VIDEO_PORT + "/live";
    }

    public int getZoom() {
        return mZoom;
    }

    public void setZoom(int zoom) {
        mZoom = zoom;
    }

    public int getScene() {
        return mScene;
    }

    public void setScene(int scene) {
        mScene = scene;
    }

    public int getPalette() {
        return mPalette;
    }

    public void setPalette(int palette) {
        mPalette = palette;
    }

    /**
     * The camera's wall clock in millis, running on from the time it was last given; -1 before.
     */
    public long getTime() {
        return mTime < 0 ? -1 : mTime + System.currentTimeMillis() - mTimeSetAt;
    }

    /**
     * Sets the camera's wall clock, as its own menu would.
     */
    public void setTime(long time) {
        mTime = time;
        mTimeSetAt = System.currentTimeMillis();
    }

    public int getBlankCount() {
        return mBlankCount;
    }

    /**
     * The pixel at x, y of frame number frame, as A, R, G, B in an int: temperature rises from the
     * cold top to the bottom and peaks in a spot that circles the middle, once in 32 frames.
     */
    public static int pixel(int x, int y, int frame) {
        double angle = frame * Math.PI / 16;
        double spotX = WIDTH / 2.0 + 50 * Math.cos(angle);
        double spotY = HEIGHT / 2.0 + 35 * Math.sin(angle);
        double distance = Math.hypot(x - spotX, y - spotY);
        double temperature = 0.1 + 0.3 * y / HEIGHT + 0.6 * Math.max(0, 1 - distance / 20);
        int red = (int) (255 * temperature);
        int green = (int) (255 * temperature * temperature);
        int blue = (int) (255 * (1 - temperature));
        return 0xFF000000 | red << 16 | green << 8 | blue;
    }

    private static ServerSocket listen(String host, int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(host, port));
        return server;
    }

    private static void discover(DatagramSocket discovery) {
        byte[] buffer = new byte[8192];
        while (!discovery.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                discovery.receive(packet);
            } catch (IOException e) {
                return;
            }
            String probe = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            Matcher id = MESSAGE_ID.matcher(probe);
            if (!PROBE.matcher(probe).find() || !id.find()) {
                continue;
            }
            for (CameraStandIn camera : CAMERAS) {
                String name = camera.mDevType.isEmpty() ? "camera" : camera.mDevType;
                byte[] match = String.format(MATCH, UUID.randomUUID(), id.group(1).trim(), camera.mUuid,
                        name, camera.getRtsp()).getBytes(StandardCharsets.UTF_8);
                try {
                    camera.mAnswerSocket.send(new DatagramPacket(match, match.length, packet.getSocketAddress()));
                } catch (IOException e) {
                    // a camera stopping meanwhile sends nothing
                }
            }
        }
    }

    private interface Link {
        void serve(Socket socket) throws IOException;
    }

    /**
     * Accepts links on server until it closes, each served on a thread of its own.
     */
    private void serve(ServerSocket server, List<Closeable> links, Link link) {
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                Socket socket;
                try {
                    socket = server.accept();
                } catch (IOException e) {
                    return;
                }
                links.add(socket);
                Thread thread = new Thread(() -> {
                    try {
                        link.serve(socket);
                    } catch (IOException e) {
                        // the phone or stop() closed the link
                    } finally {
                        close(socket);
                        links.remove(socket);
                    }
                }, "camera-link-" + mHost);
                thread.setDaemon(true);
                mThreads.add(thread);
                thread.start();
            }
        }, "camera-accept-" + mHost);
        accept.setDaemon(true);
        mThreads.add(accept);
        accept.start();
    }

    private void control(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        byte[] header = new byte[8];
        while (true) {
            in.readFully(header);
            ByteBuffer request = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            int cmd = request.getInt();
            byte[] payload = new byte[request.getInt()];
            in.readFully(payload);
            ByteBuffer value = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
            byte[] answer = new byte[0];
            switch (cmd) {
                case CMD_INFO:
                    answer = mDevType.getBytes(StandardCharsets.UTF_8);
                    break;
                case CMD_TIME:
                    mTime = value.getLong();
                    mTimeSetAt = System.currentTimeMillis();
                    answer = intBytes(1);
                    break;
                case CMD_BLANK:
                    mBlankCount++;
                    answer = intBytes(1);
                    break;
                case CMD_ZOOM:
                    mZoom = payload.length == 4 ? valid(value.getInt(), ZOOMS, mZoom) : mZoom;
                    answer = intBytes(mZoom);
                    break;
                case CMD_SCENE:
                    mScene = payload.length == 4 ? valid(value.getInt(), SCENES, mScene) : mScene;
                    answer = intBytes(mScene);
                    break;
                case CMD_PALETTE:
                    mPalette = payload.length == 4 ? valid(value.getInt(), PALETTES, mPalette) : mPalette;
                    answer = intBytes(mPalette);
                    break;
                default:
                    break;
            }
            if (!mSilent) {
                out.write(ByteBuffer.allocate(8 + answer.length).order(ByteOrder.LITTLE_ENDIAN)
                        .putInt(cmd).putInt(answer.length).put(answer).array());
            }
        }
    }

    private void video(Socket socket) throws IOException {
        OutputStream out = socket.getOutputStream();
        ByteBuffer frame = ByteBuffer.allocate(8 + WIDTH * HEIGHT * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int number = 0; ; number++) {
            frame.clear();
            frame.putInt(WIDTH).putInt(HEIGHT);
            for (int y = 0; y < HEIGHT; y++) {
                for (int x = 0; x < WIDTH; x++) {
                    int argb = pixel(x, y, number);
                    frame.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >>> 24));
                }
            }
            out.write(frame.array());
            try {
                Thread.sleep(FRAME_INTERVAL);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static int valid(int value, int count, int current) {
        return value >= 0 && value < count ? value : current;
    }

    private static byte[] intBytes(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    private static void close(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // closed already
        }
    }

    /**
     * Runs cameras of one dev_type at the given loopback hosts until the process is killed.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: CameraStandIn DEV_TYPE HOST... (e.g. HT-C18 127.0.0.2 127.0.0.3)");
            System.exit(2);
        }
        List<CameraStandIn> cameras = new CopyOnWriteArrayList<>();
        for (int i = 1; i < args.length; i++) {
            CameraStandIn camera = start(args[i], args[0]);
            cameras.add(camera);
            System.out.println(args[0] + " at " + args[i] + ": control " + args[i] + ":" + CONTROL_PORT + ", video " + camera.getRtsp());
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> cameras.forEach(CameraStandIn::stop)));
        Thread.currentThread().join();
    }
}
