// Stand-in for the camera maker's native player (not served anywhere): see README.
package com.xion.media.ffmpeg;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Plays a camera's live video from its rtsp address. This stand-in reads the video link of the
 * camera stand-in: a TCP connection to the address's host and port (554 when it names none) on
 * which the camera sends frames of int32 width, int32 height (little-endian), then width * height
 * pixels of four bytes R, G, B, A. The callback is called on the player's own thread: code 0 with
 * the first frame, then every frame; code -1 when the link cannot be opened, -2 when it fails or
 * ends. After release() returns, nothing more is called.
 */
public class FFmpeg {
    private static final int CODE_PLAY = 0;
    private static final int CODE_OPEN_FAILED = -1;
    private static final int CODE_LINK_LOST = -2;
    private static final int TIMEOUT = 5000;
    private static final int MAX_PIXELS = 4096 * 4096;
    private Socket mSocket;
    private Thread mThread;
    private volatile boolean mPlay = false;

    /**
     * Releases what plays now, then opens url on a new player thread.
     */
    public void play(String url, OnFFmpegCallback callback) {
        release();
        Socket socket = new Socket();
        synchronized (this) {
            mSocket = socket;
            mThread = new Thread(() -> run(socket, url, callback), "ffmpeg-player");
            mThread.start();
        }
    }

    /**
     * True from the first frame until the link ends or release().
     */
    public boolean isPlay() {
        return mPlay;
    }

    /**
     * Closes the link and waits for the player thread to end.
     */
    public void release() {
        Socket socket;
        Thread thread;
        synchronized (this) {
            socket = mSocket;
            thread = mThread;
            mSocket = null;
            mThread = null;
        }
        if (socket != null) {
            close(socket);
        }
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        mPlay = false;
    }

    private void run(Socket socket, String url, OnFFmpegCallback callback) {
        try {
            URI uri = new URI(url);
            socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 554 : uri.getPort()), TIMEOUT);
            socket.setSoTimeout(TIMEOUT);
        } catch (Exception e) {
            end(socket, callback, CODE_OPEN_FAILED);
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            byte[] header = new byte[8];
            while (true) {
                in.readFully(header);
                ByteBuffer size = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                int width = size.getInt();
                int height = size.getInt();
                if (width <= 0 || height <= 0 || (long) width * height > MAX_PIXELS) {
                    throw new IOException("bad frame size " + width + "x" + height);
                }
                byte[] frame = new byte[width * height * 4];
                in.readFully(frame);
                synchronized (this) {
                    if (socket != mSocket) {
                        return;
                    }
                }
                if (!mPlay) {
                    mPlay = true;
                    callback.onFFmpegPlayerCode(CODE_PLAY);
                }
                callback.onFFmpegPlayerFrame(frame, width, height);
            }
        } catch (IOException e) {
            end(socket, callback, CODE_LINK_LOST);
        }
    }

    /**
     * Reports code unless release() has ended this link already.
     */
    private void end(Socket socket, OnFFmpegCallback callback, int code) {
        close(socket);
        synchronized (this) {
            if (socket != mSocket) {
                return;
            }
            mSocket = null;
            mPlay = false;
        }
        callback.onFFmpegPlayerCode(code);
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // closed already
        }
    }
}
